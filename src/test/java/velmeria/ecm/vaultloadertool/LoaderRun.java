package velmeria.ecm.vaultloadertool;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import vaultstandin.VaultStandIn;

/**
 * Test helper: runs VDLParser.main in a child JVM, in a working directory under target/, the way
 * a user starts the program, and returns what it printed.
 */
public final class LoaderRun {

    public static final String PASSWORD = "standin123";

    private LoaderRun() {
    }

    /** A new, empty working directory under target/. */
    public static File newDir(String name) throws IOException {
        File dir = new File("target/runs/" + name);
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        return dir;
    }

    /**
     * Runs the program against the Vault stand-in, started once per test JVM: the first run in a
     * directory logs in with -u and -dns, later ones with -p alone.
     */
    public static String vault(File dir, String... args) throws Exception {
        return vaultWithInput(dir, "", args);
    }

    public static String vaultWithInput(File dir, String input, String... args) throws Exception {
        startStandIn();
        List<String> all = new ArrayList<>(Arrays.asList("-p", PASSWORD));
        if (!new File(dir, "vl-config.xml").exists()) {
            all.addAll(Arrays.asList("-u", "admin", "-dns", "localhost"));
        }
        all.addAll(Arrays.asList(args));
        return runWithInput(dir, input, all.toArray(new String[0]));
    }

    private static synchronized void startStandIn() throws Exception {
        if (VaultStandIn.staging == null) {
            VaultStandIn.start("stubs/vault-standin.json");
            FileUtils.cleanDirectory(VaultStandIn.staging);
        }
    }

    /** A file of the stand-in's staging area. */
    public static File staged(String path) throws Exception {
        startStandIn();
        return new File(VaultStandIn.staging, path);
    }

    /** Writes a file, and the folders above it, into the stand-in's staging area. */
    public static void stage(String path, String content) throws Exception {
        File file = staged(path);
        file.getParentFile().mkdirs();
        write(file.getParentFile(), file.getName(), content);
    }

    /** Writes a file into the working directory and gives its name. */
    public static String write(File dir, String name, String content) throws IOException {
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /** The newest job log in the working directory whose name starts with the prefix; all such logs are removed. */
    public static String log(File dir, String prefix) throws IOException {
        File[] found = dir.listFiles((d, n) -> n.startsWith(prefix));
        if (found == null || found.length == 0) {
            throw new AssertionError("no " + prefix + " in " + Arrays.toString(dir.list()));
        }
        Arrays.sort(found, (a, b) -> Long.compare(jobOf(a), jobOf(b)));
        String content = read(found[found.length - 1]);
        for (File file : found) {
            file.delete();
        }
        return content;
    }

    /** The id a job's success log gives for its row n (from 1). */
    public static String id(String successLog, int n) {
        return successLog.split("\n")[n].split(",")[1].replace("\"", "");
    }

    private static long jobOf(File log) {
        return Long.parseLong(log.getName().replaceAll("\\D", ""));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String run(File dir, String... args) throws Exception {
        return runWithInput(dir, "", args);
    }

    public static String runWithInput(File dir, String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + new File("stubs/localhost.p12").getAbsolutePath(),
                "-Djavax.net.ssl.trustStorePassword=standin",
                "velmeria.ecm.vaultloadertool.parser.VDLParser"));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "console.txt");
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("timed out: " + cmd);
        }
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
