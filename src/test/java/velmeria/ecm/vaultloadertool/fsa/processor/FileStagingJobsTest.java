package velmeria.ecm.vaultloadertool.fsa.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velmeria.ecm.vaultloadertool.LoaderRun.newDir;
import static velmeria.ecm.vaultloadertool.LoaderRun.read;
import static velmeria.ecm.vaultloadertool.LoaderRun.staged;
import static velmeria.ecm.vaultloadertool.LoaderRun.vault;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

import velmeria.ecm.vaultloadertool.LoaderRun;

/** The file staging jobs, run from the command line against the Vault stand-in. */
public class FileStagingJobsTest {

    /**
     * The generator is seeded with the size, so a given size yields the same bytes on every run
     * and a failure can be repeated.
     */
    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * The first call logs in with user and DNS and must write vl-config.xml holding the user name;
     * the second passes only the password. run adds no -p of its own, so the wrong password is the
     * only one given.
     */
    @Test
    public void loginWritesConfigThenNeedsOnlyPasswordAndRefusesAWrongOne() throws Exception {
        File dir = newDir("login");
        assertFalse(vault(dir, "-ls").contains("credentials"));
        assertTrue(read(new File(dir, "vl-config.xml")).contains("<username>admin</username>"));
        assertFalse(vault(dir, "-ls").contains("credentials"));
        String out = LoaderRun.run(dir, "-p", "wrong", "-ls");
        assertTrue(out, out.contains("Invalid or missing credentials and/or DNS."));
    }

    @Test
    public void lsPagesOnTheConsoleWritesAllPagesToOneFileAndReportsAMissingItem() throws Exception {
        File dir = newDir("ls");
        vault(dir, "-mkdir", "/lsjob");
        // Thirty empty files, f100 to f129, are created straight in the staging folder.
        for (int i = 0; i < 30; i++) {
            staged("/lsjob/f" + (100 + i) + ".txt").createNewFile();
        }
        // A space followed by Enter answers the paging prompt once; f124 must print before the
        // prompt and f125 after it, and the rest of the list follows.
        String out = LoaderRun.vaultWithInput(dir, " \n", "-ls", "/lsjob");
        assertTrue(out, out.contains("press spacebar follow by Enter for next page"));
        assertTrue(out, out.indexOf("/lsjob/f124.txt") < out.indexOf("spacebar"));
        assertTrue(out, out.indexOf("/lsjob/f125.txt") > out.indexOf("spacebar"));
        assertTrue(out, out.contains("/lsjob/f129.txt"));

        vault(dir, "-ls", "/lsjob", "-l", "-output", "list.csv");
        String csv = read(new File(dir, "list.csv"));
        // -output gathers every page into one file: a header plus the 30 files gives 31 lines,
        // each with size 0 since the files are empty.
        assertEquals(31, csv.split("\n").length);
        assertTrue(csv, csv.startsWith("kind,modified date,size,name/path"));
        assertTrue(csv, csv.contains(",0,/lsjob/f129.txt"));

        out = vault(dir, "-ls", "/lsmissing");
        assertTrue(out, out.contains("[/lsmissing]: The specified item /lsmissing cannot be found"));
    }

    @Test
    public void mkdirAndRmNeedRecursiveForAFolderWithContents() throws Exception {
        File dir = newDir("mkdir");
        // Several paths go in one call: /mk1 and then /mk1/sub are made, while /mknone/sub fails
        // because its parent /mknone is missing.
        String out = vault(dir, "-mkdir", "/mk1", "/mk1/sub", "/mknone/sub");
        assertTrue(staged("/mk1/sub").isDirectory());
        assertTrue(out, out.contains("[/mknone/sub]: The specified item /mknone cannot be found"));

        // Removing a folder with contents without -R reports an error for that path and leaves the
        // folder in place.
        out = vault(dir, "-rm", "/mk1");
        assertTrue(out, out.contains("[/mk1]: "));
        assertTrue(staged("/mk1").exists());
        vault(dir, "-rm", "/mk1", "-R");
        assertFalse(staged("/mk1").exists());
    }

    @Test
    public void renameAndMoveReportTheStandInsErrors() throws Exception {
        File dir = newDir("rename");
        vault(dir, "-mkdir", "/rn", "/rn/to");
        Files.write(staged("/rn/a.txt").toPath(), "a".getBytes());
        Files.write(staged("/rn/to/b.txt").toPath(), "b".getBytes());

        String out = vault(dir, "-rename", "/rn/a.txt", "b:c.txt");
        assertTrue(out, out.contains("[b:c.txt]: Invalid value b:c.txt specified : value contains unsupported characters."));
        vault(dir, "-rename", "/rn/a.txt", "b.txt");
        assertTrue(staged("/rn/b.txt").isFile());

        // Moving onto a name that already exists fails unless -overwrite is given; with it, the
        // moved file holding a replaces b.txt in /rn/to.
        out = vault(dir, "-move", "/rn/b.txt", "/rn/to");
        assertTrue(out, out.contains("The specified item /rn/to/b.txt already exists at destination"));
        vault(dir, "-move", "/rn/b.txt", "/rn/to", "-overwrite");
        assertFalse(staged("/rn/b.txt").exists());
        assertEquals("a", read(staged("/rn/to/b.txt")));
    }

    /**
     * The local tree holds a file above 2 MiB, one of exactly 2 MiB (2,097,152 bytes), an empty
     * file and a small nested file, and the remote folder name contains a plus sign. The staged
     * plain file /put+1/part blocks the local folder part, while party, whose name starts with
     * part, must still upload.
     */
    @Test
    public void putUploadsSmallAndLargeFilesAndSkipsReportsTheRest() throws Exception {
        File dir = newDir("put");
        vault(dir, "-mkdir", "/put+1");
        File folder = new File(dir, "local");
        new File(folder, "sub").mkdirs();
        new File(folder, "part").mkdirs();
        new File(folder, "party").mkdirs();
        byte[] big = randomBytes(2_500_000);
        Files.write(new File(folder, "big.bin").toPath(), big);
        byte[] exact = randomBytes(2 * 1024 * 1024);
        Files.write(new File(folder, "exact.bin").toPath(), exact);
        Files.write(new File(folder, "party/p.txt").toPath(), "p".getBytes());
        staged("/put+1/part").createNewFile();
        Files.write(new File(folder, "sub/small.txt").toPath(), "small".getBytes());
        new File(folder, "empty.txt").createNewFile();

        // missing.txt does not exist locally; it and the empty file must both be named in the
        // output while the other files upload with -concurrent 2.
        String out = vault(dir, "-put", "local", "missing.txt", "-parent", "/put+1", "-R", "-concurrent", "2");
        assertArrayEquals(big, Files.readAllBytes(staged("/put+1/big.bin").toPath()));
        assertArrayEquals(exact, Files.readAllBytes(staged("/put+1/exact.bin").toPath()));
        assertEquals("small", read(staged("/put+1/sub/small.txt")));
        assertTrue(out, out.contains("[/put+1/part]: Cannot create directory"));
        assertEquals("p", read(staged("/put+1/party/p.txt")));
        assertTrue(out, out.contains("empty.txt"));
        assertTrue(out, out.contains("missing.txt"));
        out = vault(dir, "-ls", "/put+1", "-R");
        assertTrue(out, out.contains("/put+1/big.bin") && out.contains("/put+1/sub/small.txt"));

        Files.write(new File(folder, "sub/small.txt").toPath(), "changed".getBytes());
        // Without -overwrite the existing small.txt keeps its old content and is named in put.log;
        // with -overwrite the changed local content replaces the remote copy.
        vault(dir, "-put", "local", "-parent", "/put+1", "-R", "-output", "put.log");
        assertEquals("small", read(staged("/put+1/sub/small.txt")));
        assertTrue(read(new File(dir, "put.log")).contains("small.txt"));
        vault(dir, "-put", "local", "-parent", "/put+1", "-R", "-overwrite");
        assertEquals("changed", read(staged("/put+1/sub/small.txt")));
    }

    @Test
    public void putResumesAnOpenUploadSessionForTheSamePath() throws Exception {
        File dir = newDir("resume");
        vault(dir, "-mkdir", "/resume");
        byte[] big = randomBytes(2_200_000);
        Files.write(new File(dir, "big.bin").toPath(), big);
        try (CloseableHttpClient http = HttpClients.createSystem()) {
            HttpPost auth = new HttpPost("https://localhost/api/v23.1/auth");
            auth.setEntity(MultipartEntityBuilder.create().addTextBody("username", "admin")
                    .addTextBody("password", LoaderRun.PASSWORD).build());
            String session = (String) json(EntityUtils.toString(http.execute(auth).getEntity())).get("sessionId");
            HttpPost open = new HttpPost("https://localhost/api/v23.1/services/file_staging/upload");
            open.setHeader("Authorization", session);
            open.setEntity(MultipartEntityBuilder.create().addTextBody("path", "/resume/big.bin")
                    .addTextBody("overwrite", "false").addTextBody("size", "2200000").build());
            String id = (String) ((JSONObject) json(EntityUtils.toString(http.execute(open).getEntity())).get("data")).get("id");
            HttpPut part = new HttpPut("https://localhost/api/v23.1/services/file_staging/upload/" + id);
            part.setHeader("Authorization", session);
            part.setHeader("X-VaultAPI-FilePartNumber", "1");
            byte[] first = new byte[1024 * 1024];
            System.arraycopy(big, 0, first, 0, first.length);
            part.setEntity(new ByteArrayEntity(first));
            EntityUtils.consume(http.execute(part).getEntity());
            String out = vault(dir, "-put", "big.bin", "-parent", "/resume");
            assertTrue(out, out.contains("[big.bin] uploaded."));
            HttpGet sessions = new HttpGet("https://localhost/api/v23.1/services/file_staging/upload");
            sessions.setHeader("Authorization", session);
            String listed = EntityUtils.toString(http.execute(sessions).getEntity());
            assertFalse(listed, listed.contains(id));
        }
        assertArrayEquals(big, Files.readAllBytes(staged("/resume/big.bin").toPath()));
    }

    private static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text);
    }

    /**
     * A 2,300,000-byte file and a nested small file are downloaded into filedownloads/ with two
     * concurrent workers, and the run leaves download_session.json behind for the next run to
     * consult.
     */
    @Test
    public void getDownloadsFilesInChunksSkipsExistingAndResumesFromItsSession() throws Exception {
        File dir = newDir("get");
        staged("/get/sub").mkdirs();
        byte[] big = randomBytes(2_300_000);
        Files.write(staged("/get/big.bin").toPath(), big);
        Files.write(staged("/get/sub/a.txt").toPath(), "a".getBytes());
        vault(dir, "-ls", "/get");

        vault(dir, "-get", "/get", "-R", "-concurrent", "2");
        assertArrayEquals(big, Files.readAllBytes(new File(dir, "filedownloads/big.bin").toPath()));
        assertEquals("a", read(new File(dir, "filedownloads/sub/a.txt")));
        assertTrue(new File(dir, "download_session.json").exists());

        String out = vault(dir, "-get", "/get", "-R", "-concurrent", "2");
        // The second run finds a.txt recorded in the session file and skips it.
        assertTrue(out, out.contains("[/get/sub/a.txt] already downloaded"));
        File session = new File(dir, "download_session.json");
        // Every true in the session file is turned to false and the local a.txt emptied, so the
        // third run fetches a.txt again and restores its content.
        Files.write(session.toPath(), read(session).replace("true", "false").getBytes());
        Files.write(new File(dir, "filedownloads/sub/a.txt").toPath(), new byte[0]);
        vault(dir, "-get", "/get", "-R", "-concurrent", "2");
        assertEquals("a", read(new File(dir, "filedownloads/sub/a.txt")));

        new File(dir, "to").mkdir();
        Files.write(new File(dir, "to/a.txt").toPath(), "old".getBytes());
        // With an explicit -downloadpath, an existing file of the same name keeps its old content
        // unless -overwrite is given.
        out = vault(dir, "-get", "/get/sub/a.txt", "-downloadpath", "to");
        assertTrue(out, out.contains("already exists at destination"));
        assertEquals("old", read(new File(dir, "to/a.txt")));
        vault(dir, "-get", "/get/sub/a.txt", "-downloadpath", "to", "-overwrite");
        assertEquals("a", read(new File(dir, "to/a.txt")));
    }

    @Test
    public void filecheckReportsFilesFoundNeitherOverFtpsNorLocally() throws Exception {
        File dir = newDir("filecheck");
        staged("/fc").mkdirs();
        Files.write(staged("/fc/there.txt").toPath(), "x".getBytes());
        Files.write(new File(dir, "local.txt").toPath(), "x".getBytes());
        Files.write(new File(dir, "docs.csv").toPath(),
                "name__v,file\nA,/fc/there.txt\nB,local.txt\nC,/fc/gone.txt\n".getBytes());

        String out = vault(dir, "-filecheck", "-csv", "docs.csv", "-output", "report.txt");
        assertTrue(out, out.contains("1 validation error(s)"));
        assertEquals("File /fc/gone.txt could not be found", read(new File(dir, "report.txt")).trim());
    }
}
