/*
 * Calls VDLParser.getOptionalParams on a commons-cli command line directly, without running a job.
 * It checks how the export type levels are required and how -where and the flags are passed on.
 */
package velmeria.ecm.vaultloadertool.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.junit.Test;

import velmeria.ecm.vaultloadertool.errors.VDLException;

/** getOptionalParams' rules for -type/-subtype/-classification and the -where encoding. */
public class ExportRulesTest {

    /**
     * Every option must be registered, with or without a value, or DefaultParser throws a
     * ParseException before the checks run.
     */
    private static Map<String, Object> params(String... args) throws Exception {
        Options options = new Options();
        for (String name : new String[] {"type", "subtype", "classification", "where", "csv"}) {
            options.addOption(name, true, name);
        }
        for (String name : new String[] {"noneditable", "headers", "allversions", "source"}) {
            options.addOption(name, false, name);
        }
        return VDLParser.getOptionalParams(new DefaultParser().parse(options, args));
    }

    /**
     * The AssertionError from fail() is not a VDLException, so it escapes the catch and fails the
     * test.
     */
    private static void assertRefused(String message, String... args) throws Exception {
        try {
            params(args);
            fail();
        } catch (VDLException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void subtypeAndClassificationNeedTheLevelsAbove() throws Exception {
        assertRefused("Invalid Data: Missing option -type", "-subtype", "S");
        assertRefused("Invalid Data: Missing option -type and -subtype", "-classification", "C");
        // With both lower levels given but no type, only -type is reported.
        assertRefused("Invalid Data: Missing option -type", "-subtype", "S", "-classification", "C");
        assertRefused("Invalid Data: Missing option -subtype", "-type", "T", "-classification", "C");
        Map<String, Object> params = params("-type", "T", "-subtype", "S", "-classification", "C");
        assertEquals("C", params.get("classification"));
    }

    @Test
    public void whereIsEncodedAndFlagsRenamed() throws Exception {
        Map<String, Object> params = params("-where", "name__v = 'a&b'", "-noneditable", "-headers", "-allversions", "-source");
        // The clause is form-encoded: spaces become '+', and '=', quotes and '&' become %3D, %27
        // and %26.
        assertEquals("name__v+%3D+%27a%26b%27", params.get("where"));
        // Flags come back under camel-case keys as Boolean.TRUE; -source is only checked for
        // presence.
        assertEquals(Boolean.TRUE, params.get("nonEditable"));
        assertEquals(Boolean.TRUE, params.get("headersOnly"));
        assertEquals(Boolean.TRUE, params.get("allVersions"));
        assertEquals(true, params.containsKey("source"));
        assertEquals("", VDLParser.encode(""));
    }
}
