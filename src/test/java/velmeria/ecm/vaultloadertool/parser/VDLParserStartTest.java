/*
 * Runs the tool through LoaderRun.run in fresh folders to check the help output and first-run
 * handling of vl-config.xml, which is written to the working folder.
 */
package velmeria.ecm.vaultloadertool.parser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import velmeria.ecm.vaultloadertool.LoaderRun;

public class VDLParserStartTest {

    @Test
    public void helpPrintsUsageWithCommands() throws Exception {
        String out = LoaderRun.run(LoaderRun.newDir("help"), "-h");
        assertTrue(out, out.contains("usage: Vault Loader"));
        assertTrue(out, out.contains("-createdocuments"));
        assertTrue(out, out.contains("-ls <arg>"));
    }

    @Test
    public void firstRunWithoutUserStopsAndWritesNoConfig() throws Exception {
        File dir = LoaderRun.newDir("nouser");
        // A DNS and password without -u stop the run before any config is saved.
        String out = LoaderRun.run(dir, "-dns", "localhost", "-p", "x", "-ls");
        assertTrue(out, out.contains("Username not provided."));
        assertFalse(new File(dir, "vl-config.xml").exists());
    }

    @Test
    public void firstRunWritesConfigWithoutPassword() throws Exception {
        File dir = LoaderRun.newDir("firstrun");
        LoaderRun.run(dir, "-u", "someone", "-p", "secretpw", "-dns", "localhost", "-ls");
        String xml = new String(Files.readAllBytes(new File(dir, "vl-config.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(xml, xml.contains("<dns>https://localhost</dns>"));
        assertTrue(xml, xml.contains("<username>someone</username>"));
        assertFalse(xml, xml.contains("secretpw"));
    }
}
