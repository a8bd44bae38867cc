/*
 * Checks loader rules in-process, without a child JVM: which option flags an operation refuses,
 * how the controller pulls the JSON answer out of mixed console text, how Util.readAll turns CSV
 * text into header-keyed rows, and how Util.checkForErrors turns a Vault error entry into a
 * VDLException message. The helpers build the input each call expects: a params map of flags, a
 * byte stream, or a result map holding an errors array.
 */
package velmeria.ecm.vaultloadertool.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import velmeria.ecm.vaultloadertool.engine.result.OperationResult;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.types.Action;
import velmeria.ecm.vaultloadertool.types.Item;
import velmeria.ecm.vaultloadertool.types.Operation;
import velmeria.ecm.vaultloadertool.util.Util;

/** The rules the loader jobs rest on: refused options, reading the load answer, CSV parsing, Vault errors. */
public class LoaderRulesTest {

    /**
     * Every flag is set to Boolean.TRUE except idParam, which takes a field name as its value; the
     * operation must come back as a failure typed OPTION_NOT_SUPPORTED.
     */
    private static void assertRefused(Action action, Item item, String... flags) {
        Map<String, Object> params = new HashMap<>();
        for (String flag : flags) {
            params.put(flag, "idParam".equals(flag) ? "external_id__v" : Boolean.TRUE);
        }
        OperationResult result = new OperationsController().performOperation(new Operation(action, item), params);
        assertEquals(OperationResult.Outcome.FAILURE, result.getOutcome());
        assertEquals(VDLError.OPTION_NOT_SUPPORTED, result.getErrorType());
    }

    @Test
    public void performOperationRefusesOptionsTheOperationDoesNotTake() {
        assertRefused(Action.CREATE, Item.RENDITION, "includeFields");
        assertRefused(Action.CREATE_ATTACHMENTS, Item.RECORD, "includeFields");
        assertRefused(Action.ASSIGN_ROLES, Item.RECORD, "idParam");
        assertRefused(Action.REMOVE_ROLES, Item.RECORD, "documentmigrationmode");
        assertRefused(Action.CREATE, Item.DOCUMENT, "recordmigrationmode");
        assertRefused(Action.DELETE, Item.RECORD, "recordmigrationmode");
        assertRefused(Action.UPDATE, Item.VERSION, "documentmigrationmode");
        assertRefused(Action.CREATE, Item.USER, "documentmigrationmode");
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void processLineJoinsJsonSplitAcrossReads() throws Exception {
        StringBuilder printed = new StringBuilder();
        // print is overridden so the test collects whatever processLine passes through as plain
        // text.
        OperationsController controller = new OperationsController() {
            @Override
            void print(String line) {
                printed.append(line);
            }
        };
        // The JSON opens on the given line and its closing braces arrive from the stream, so the
        // two are joined; text before the first brace is printed, and json-simple yields the
        // number 12 as a Long.
        Map<String, Object> result = controller.processLine("Loading...{\"data\":{\"id\":", stream("12}}"));
        assertEquals(12L, ((JSONObject) result.get("data")).get("id"));
        assertEquals("Loading...", printed.toString());

        printed.setLength(0);
        // Here the stream supplies only one of the two closing braces, so no object results and
        // the whole fragment is printed instead.
        assertNull(controller.processLine("{\"data\":{\"id\":", stream("12}")));
        assertEquals("{\"data\":{\"id\":12}", printed.toString());
        printed.setLength(0);
        assertNull(controller.processLine("no json here", stream("")));
        assertEquals("no json here", printed.toString());

        StringBuilder progress = new StringBuilder();
        // 300 progress lines ahead of an answer whose message holds 1500 characters check that
        // readStream still finds and parses the JSON at the end.
        for (int i = 0; i < 300; i++) {
            progress.append("row ").append(i).append(" loaded\n");
        }
        StringBuilder json = new StringBuilder("{\"responseStatus\":\"SUCCESS\",\"responseMessage\":\"");
        for (int i = 0; i < 1500; i++) {
            json.append('x');
        }
        json.append("\",\"data\":{\"id\":7}}");
        result = controller.readStream(stream(progress.toString() + json));
        assertEquals(7L, ((JSONObject) result.get("data")).get("id"));
    }

    @Test
    public void readAllKeysValuesByHeaderAndRefusesRowsOfTheWrongLength() throws Exception {
        // The quoted value keeps its comma as one field, and the trailing blank line adds no row.
        List<Map<String, Object>> rows = Util.readAll("a,b\n1,\"x,y\"\n2,z\n\n");
        assertEquals(2, rows.size());
        assertEquals("x,y", rows.get(0).get("b"));
        assertEquals("2", rows.get(1).get("a"));
        assertEquals(Collections.emptyList(), Util.readAll("a,b\n"));
        try {
            // Row numbers count the header as row 1, so the short third line is row [3], with one
            // value against the two the header expects.
            Util.readAll("a,b\n1,2\n3\n");
            fail();
        } catch (VDLException e) {
            assertEquals(VDLError.INVALID_CSV, e.getVDLError());
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid number of values [1] in row [3] : expected [2]"));
        }
        try {
            // A blank line between data rows is refused as INVALID_CSV, unlike a trailing one.
            Util.readAll("a,b\n1,2\n\n3,4\n");
            fail();
        } catch (VDLException e) {
            assertEquals(VDLError.INVALID_CSV, e.getVDLError());
        }
    }

    @SuppressWarnings("unchecked")
    private static String checkForErrors(String type, String message) {
        JSONObject error = new JSONObject();
        error.put("type", type);
        error.put("message", message);
        JSONArray errors = new JSONArray();
        errors.add(error);
        Map<String, Object> result = new HashMap<>();
        result.put("errors", errors);
        try {
            Util.checkForErrors(result);
            return null;
        } catch (VDLException e) {
            assertEquals(VDLError.VAULT_FAILURE, e.getVDLError());
            return e.getMessage();
        }
    }

    @Test
    public void checkForErrorsNamesTheFirstVaultError() throws Exception {
        // An empty result throws nothing. INVALID_DATA drops Vault's message unless it names a
        // job, which is then appended; the migration-mode and API-limit errors are reworded; an
        // unknown type passes Vault's message through after Failure:.
        Util.checkForErrors(new HashMap<>());
        assertEquals("Failure: Invalid data", checkForErrors("INVALID_DATA", "bad row"));
        String withJob = checkForErrors("INVALID_DATA", "Job 5 failed");
        assertTrue(withJob, withJob.startsWith("Failure: Invalid data") && withJob.endsWith("Job 5 failed"));
        assertEquals("Failure: This action requires the Vault to be in migration mode. Please contact support to enable this.",
                checkForErrors("OPERATION_NOT_ALLOWED", "This Vault is not in Migration Mode."));
        assertTrue(checkForErrors("API_LIMIT_EXCEEDED", "x").contains("daily API transaction limit"));
        assertEquals("Failure: Object [x] not found.", checkForErrors("INVALID_DATA_X", "Object [x] not found."));
    }
}
