/*
 * Checks the static path, target and error-message helpers of the file staging processors by
 * calling them directly. It then drives the -put and -get argument checks end to end through
 * LoaderRun.vault, which runs the tool in a scratch folder and returns its console output. The
 * path helpers accept backslash or slash input, and every case asserted here answers with a
 * forward-slash path starting with '/'. The error tests build their response maps by hand, so they
 * depend only on the keys responseStatus, errors, type, message and ERROR.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static velmeria.ecm.vaultloadertool.LoaderRun.newDir;
import static velmeria.ecm.vaultloadertool.LoaderRun.vault;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

import velmeria.ecm.vaultloadertool.errors.VDLException;

/** The rules the file staging jobs rest on: path conversion, error messages, argument checks. */
public class FileStagingRulesTest {

    @Test
    public void localPathsAreNormalizedAgainstTheirParent() {
        // Backslashes become slashes and the parent prefix is cut off: "C:\dl\a\b.txt" under
        // "C:\dl" leaves "/a/b.txt". A path equal to its parent keeps only its last segment, "/y".
        assertEquals("/a/b.txt", FileUploadDownloadCommandProcessor.getNormalizedLocalFilePath("C:\\dl\\a\\b.txt", "C:\\dl"));
        assertEquals("/y", FileUploadDownloadCommandProcessor.getNormalizedLocalFilePath("/x/y", "/x/y"));
        // A path outside the parent is kept whole with a leading slash. A parent given without its
        // slash ("get") still strips "/get".
        assertEquals("/a/b.txt", FileUploadDownloadCommandProcessor.getNormalizedLocalFilePath("a/b.txt", "/other"));
        assertEquals("/c.txt", FileUploadDownloadCommandProcessor.getNormalizedLocalFilePath("/get/c.txt", "get"));
    }

    @Test
    public void localPathsConvertToRemotePathsUnderTheParent() {
        // Only the part below the local top folder ("sub/x") goes under the remote parent, and the
        // top folder's own name is dropped. A trailing slash on either parent doesn't double the
        // separator.
        assertEquals("/Renditions/sub/x", FileUploadDownloadCommandProcessor
                .convertLocalFolderPathToRemotePath("C:\\t\\top", "C:\\t\\top\\sub\\x", "/Renditions"));
        assertEquals("/Renditions/sub/x", FileUploadDownloadCommandProcessor
                .convertLocalFolderPathToRemotePath("top/", "top/sub/x", "/Renditions/"));
        // A parent of " / " (with spaces) or "\" counts as the root, so the file lands at
        // "/abc.txt". The listing helper below gives null for that root and passes any other path
        // through.
        assertEquals("/abc.txt", FileUploadDownloadCommandProcessor.convertLocalFilePathToRemotePath("abc.txt", " / "));
        assertEquals("/abc.txt", FileUploadDownloadCommandProcessor.convertLocalFilePathToRemotePath("abc.txt", "\\"));
        assertEquals("/r/abc.txt", FileUploadDownloadCommandProcessor.convertLocalFilePathToRemotePath("abc.txt", "/r/"));
        assertEquals(null, FileUploadDownloadCommandProcessor.getItemValueOnLsAPI(" / "));
        assertEquals("/r", FileUploadDownloadCommandProcessor.getItemValueOnLsAPI("/r"));
    }

    @Test
    public void fileInfoGivesSafeDownloadAndUploadTargets() {
        // The colon becomes a dash and the trailing dot is dropped, so "a:b.txt." downloads as
        // "a-b.txt". Expected paths go through File.getPath so the test holds with either
        // separator.
        FileInfo named = new FileInfo("/get/a:b.txt.", 1L, "file", "a:b.txt.", null, "/get/a:b.txt.");
        assertEquals(new File("/dl/a-b.txt").getPath(), named.getDownloadTargetPath("/dl"));
        // The folder between the last argument "/get" and the file ("sub") is recreated under the
        // download folder.
        FileInfo inFolder = new FileInfo("/get/sub/c.txt", 1L, "file", "c.txt", null, "/get");
        assertEquals(new File("/dl/sub/c.txt").getPath(), inFolder.getDownloadTargetPath("/dl"));

        assertEquals("/up/a.txt", new FileInfo("a.txt", null, "file", "a.txt", null, "a.txt").getUploadTargetPath("/up"));
        // For uploads the last argument is the local prefix to strip: "local/sub/c.txt" minus
        // "local/" gives "/up/sub/c.txt".
        assertEquals("/up/sub/c.txt", new FileInfo("local/sub/c.txt", null, "file", "c.txt", null, "local/")
                .getUploadTargetPath("/up"));
    }

    /**
     * Arguments come in type/message pairs; an odd count would read past the end of the array at i
     * + 1.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> failure(String... typesAndMessages) {
        JSONArray errors = new JSONArray();
        for (int i = 0; i < typesAndMessages.length; i += 2) {
            JSONObject error = new JSONObject();
            error.put("type", typesAndMessages[i]);
            error.put("message", typesAndMessages[i + 1]);
            errors.add(error);
        }
        Map<String, Object> response = new HashMap<>();
        response.put("responseStatus", "FAILURE");
        response.put("errors", errors);
        return response;
    }

    @Test
    public void errorMessagesAreRewrittenAndJoined() throws Exception {
        // The cursor error becomes a hint to rerun ls, and "for parameter [name]" is cut with a
        // period added. The OTHER message stays as is, and the three are joined by ";" with none
        // after the last.
        assertEquals("The pagination cursor to get the next page has expired. Please rerun the [ls] command.;"
                + "Invalid value a:b specified : value contains unsupported characters.;plain",
                FSACommandProcessor.getErrorMessageFromResponse(failure(
                        "INVALID_DATA", "The specified cursor abc123 is invalid",
                        "INVALID_DATA", "Invalid value a:b specified for parameter [name] : value contains unsupported characters",
                        "OTHER", "plain")));

        Map<String, Object> success = new HashMap<>();
        success.put("responseStatus", "SUCCESS");
        assertEquals("", FSACommandProcessor.getErrorMessageFromResponse(success));
        // Without responseStatus, the ERROR value is the message; with neither key, the generic
        // text comes back.
        Map<String, Object> httpError = new HashMap<>();
        httpError.put("ERROR", "HTTP/1.1 500");
        assertEquals("HTTP/1.1 500", FSACommandProcessor.getErrorMessageFromResponse(httpError));
        assertEquals("An unexpected error occurred.", FSACommandProcessor.getErrorMessageFromResponse(new HashMap<>()));
        // An INSUFFICIENT_ACCESS error is thrown as a VDLException carrying only its own message,
        // even though another error is listed before it.
        try {
            FSACommandProcessor.getErrorMessageFromResponse(failure("OTHER", "first", "INSUFFICIENT_ACCESS", "denied"));
            fail();
        } catch (VDLException e) {
            assertEquals("denied", e.getMessage());
        }
    }

    @Test
    public void concurrentDownloadpathAndParentAreChecked() throws Exception {
        // A real local file is written so the -put failures come from the arguments, not from a
        // missing source.
        File dir = newDir("fsaargs");
        Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
        String out = vault(dir, "-put", "a.txt");
        assertTrue(out, out.contains("Missing required parameter [-parent]"));
        out = vault(dir, "-put", "a.txt", "-parent", "/nofolder");
        assertTrue(out, out.contains("[/nofolder]: The parent folder [/nofolder] cannot be found."));
        // A non-number for -concurrent gets the same range message as 11, one above the upper
        // bound of 10.
        out = vault(dir, "-put", "a.txt", "-parent", "/", "-concurrent", "abc");
        assertTrue(out, out.contains("Number of concurrent process must be between 1 and 10."));
        out = vault(dir, "-get", "/a.txt", "-concurrent", "11");
        assertTrue(out, out.contains("Number of concurrent process must be between 1 and 10."));
        out = vault(dir, "-get", "/a.txt", "-downloadpath", "a.txt");
        assertTrue(out, out.contains("[a.txt]: The specified [-downloadpath] is not a valid directory."));
    }
}
