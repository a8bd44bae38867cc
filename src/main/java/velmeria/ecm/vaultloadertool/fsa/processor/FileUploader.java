/*
 * Uploads one local file to a Vault path as a Runnable task, either in a single request when the
 * file is no larger than the small-file limit, or through an upload session that sends numbered
 * parts. run chooses the route: a session id given at construction resumes that session, and
 * otherwise the file size decides. startResumableUpload opens a session, stores its id and a zero
 * part count in fields, then hands over to resumeUpload, which sends the remaining parts, commits
 * the session and polls the resulting job. Any exception aborts the current session through
 * cleanupSession and is reported to the output logger instead of being rethrown.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class FileUploader implements Runnable {
    /**
     * Milliseconds that must pass after the last progress message, or after the start, before
     * another is printed.
     */
    private static final Long PROGRESS_UPDATE_INTERVAL = 30000L;
    private static final Logger LOGGER = Logger.getLogger(FileUploader.class);
    private static final String SUCCESS_RESPONSE_STATUS = "SUCCESS";
    private static final String REST_RESPONSE_STATUS_FIELD = "responseStatus";

    private VaultConnection conn;
    /**
     * uploadSessionId is either supplied for a resume or set by startResumableUpload, and
     * cleanupSession reads it, so an abort after a failure targets the session used in this run.
     */
    private String source, target, uploadSessionId;
    /**
     * Count of parts the server has already accepted; resumeUpload starts sending at part
     * uploadedParts + 1.
     */
    private Integer uploadedParts;
    private long maxSmallFileSize;
    private long uploadPartSize;
    private boolean overwrite;
    private final OutputLogger outputLogger;

    public FileUploader(VaultConnection conn, String source, String target,
                        boolean overwrite, long maxSmallFileSize, long uploadPartSize,
                        String uploadSessionId, Integer uploadedParts, OutputLogger outputLogger) {
        this.conn = conn;
        this.source = source;
        this.target = target;
        this.uploadSessionId = uploadSessionId;
        this.uploadedParts = uploadedParts;
        // Both size arguments are multiplied by Util.SIZE_MB here, so later comparisons with the
        // byte file size and the part buffer allocations use the scaled values.
        this.maxSmallFileSize = maxSmallFileSize * Util.SIZE_MB;
        this.uploadPartSize = uploadPartSize * Util.SIZE_MB;
        this.overwrite = overwrite;
        this.outputLogger = outputLogger;
    }

    @Override
    public void run() {
        try {
            long fileSize = Util.getLocalFileSize(source);

            // A supplied session id takes priority over the size check, so a resumed upload
            // continues in parts even if the file would now count as small; a negative size skips
            // the small-file branch.
            if (Util.hasValue(uploadSessionId)) {
                resumeUpload(fileSize);
            } else if (fileSize >= 0 && fileSize <= maxSmallFileSize) {
                uploadSmallFile();
            } else {
                startResumableUpload(fileSize);
            }

        } catch (VDLException vdle) {
            // Aborting first keeps a partly sent session from being left open; for a small-file
            // upload there is no session id and cleanupSession returns at once.
            cleanupSession();
            LOGGER.warn(vdle.getMessage(), vdle);
            outputLogger.logMessage(vdle.getMessage());
        } catch (Exception e) {
            cleanupSession();
            LOGGER.error(e.getMessage(), e);
            outputLogger.logMessage(e.getMessage());
        }
    }

    /**
     * Abort upload session
     */
    void cleanupSession() {
        if (!Util.hasValue(uploadSessionId)) return;

        // Abort failures are only logged, so cleanup never replaces the original error that run
        // reports.
        try {
            Map<String, Object> response = conn.abortUploadSession(uploadSessionId);

            String responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

            if (!isResponseStatusSuccess(responseStatus)) {
                LOGGER.warn("Failed to abort upload session due to non successful response. Response = " + response);
            }

        } catch (Exception e) {
            LOGGER.warn("Failed to abort upload session " + uploadSessionId, e);
        }
    }

    protected void uploadSmallFile() throws Exception {
        // A non-success status becomes a VDLException carrying the server's error text, which run
        // then logs.
        Map<String, Object> response = conn.uploadSmallFile(source, target, overwrite);

        String responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

        if (isResponseStatusSuccess(responseStatus)) {
            outputLogger.logMessage("[" + source + "] uploaded.");
        } else {
            throw new VDLException("[" + source + "]: " + FSACommandProcessor.getErrorMessageFromResponse(response));
        }
    }

    /**
     * Upload large file in parts. It tries to resume from the last part that has failed to upload
     * if the session id is provided
     *
     * @param fileSize size of the file in bytes
     * @throws Exception from uploadFilePart REST call or file input stream
     */
    protected void resumeUpload(long fileSize) throws Exception {

        long lastProgressUpdateTime = System.currentTimeMillis();

        // A null count means no parts have been sent yet.
        if (uploadedParts == null) uploadedParts = 0;

        // The part count is rounded up. For example, a 25 MB file with 10 MB parts gives 3 parts of
        // 10, 10 and 5 MB, and a 20 MB file gives 2 parts of 10 MB.
        int totalPartNumber = (int) ((fileSize + uploadPartSize - 1) / uploadPartSize);

        // When every part was already uploaded, the loop is skipped and the session goes straight
        // to commit.
        if (uploadedParts < totalPartNumber) {
            try (FileInputStream fis = new FileInputStream(source)) {

                // One full-size buffer is reused for every part except a shorter last one; the int
                // cast requires the part size to fit in an int.
                ByteBuffer bytes = ByteBuffer.allocate((int) uploadPartSize);
                // Progress starts from the bytes covered by parts already sent, e.g. a resume
                // after 2 parts of 10 MB begins at 20 MB.
                long uploadedBytes = uploadedParts * uploadPartSize;

                // Part number start from 1
                for (int partNumber = uploadedParts + 1; partNumber <= totalPartNumber; partNumber++) {

                    // Bytes from this part's start to the end of the file; for a 25 MB file with
                    // 10 MB parts, part 3 gives 25 - 20 = 5 MB, so a 5 MB buffer is allocated for
                    // the tail.
                    long bytesToRead = fileSize - (partNumber - 1) * uploadPartSize;

                    // Last chunk usually is not equal to uploadPartSize
                    if (bytesToRead < uploadPartSize) {
                        bytes = ByteBuffer.allocate((int) bytesToRead);
                    }

                    bytes.clear();
                    // A positional read at the part's offset ties each part number to a fixed byte
                    // range, regardless of where an earlier run stopped.
                    int bytesRead = fis.getChannel().read(bytes, ((partNumber - 1) * uploadPartSize));

                    Map<String, Object> response = conn.uploadFilePart(uploadSessionId, partNumber, bytes);

                    String responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

                    if (isResponseStatusSuccess(responseStatus)) {
                        uploadedBytes += bytesRead;

                        long currentTime = System.currentTimeMillis();
                        // Keeps progress output to at most one message per interval instead of one
                        // per part.
                        if (currentTime - lastProgressUpdateTime > PROGRESS_UPDATE_INTERVAL) {
                            outputLogger.logMessage("[" + source + "] being uploaded "
                                    + Util.byteToMegabyte(uploadedBytes)
                                    + "MB of " + Util.byteToMegabyte(fileSize) + "MB");

                            lastProgressUpdateTime = currentTime;
                        }
                    } else {
                        throw new VDLException("Failed in uploading [" + source + "] part No." + partNumber + ": "
                                + FSACommandProcessor.getErrorMessageFromResponse(response));
                    }
                }
            }
        }

        // The commit also runs when this call sent no parts, finishing a session whose parts were
        // all uploaded earlier.
        Map<String, Object> response = conn.commitUploadSession(uploadSessionId);

        String responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

        if (isResponseStatusSuccess(responseStatus)) {

            // Check job status for irregular situations
            JSONObject job = (JSONObject) response.get("data");
            // The commit only starts a job; the polled job result's status, not the commit
            // response, decides whether the upload is reported as done.
            Long jobId = (Long) job.get("job_id");

            response = Util.getPollJobResults(conn, jobId, null);

            responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

            if (isResponseStatusSuccess(responseStatus)) {

                outputLogger.logMessage("[" + source + "] uploaded.");
            } else {
                throw new VDLException("[" + source + "]: "
                        + FSACommandProcessor.getErrorMessageFromResponse(response));
            }
        } else {
            throw new VDLException("[" + source + "]: "
                    + FSACommandProcessor.getErrorMessageFromResponse(response));
        }

    }

    /**
     * Create upload session and resume
     *
     * @param fileSize size of the file in bytes
     * @throws Exception from createUploadSession or resumeUpload
     */
    protected void startResumableUpload(long fileSize) throws Exception {
        Map<String, Object> response = conn.createUploadSession(target, overwrite, fileSize);

        String responseStatus = (String) response.get(REST_RESPONSE_STATUS_FIELD);

        if (isResponseStatusSuccess(responseStatus)) {
            // Storing the new id and a zero count before calling resumeUpload makes it send from
            // part 1, and lets cleanupSession abort this session if a part fails.
            uploadSessionId = (String) ((JSONObject) response.get("data")).get("id");
            uploadedParts = 0;
        } else {
            throw new VDLException("[" + source + "]: "
                    + FSACommandProcessor.getErrorMessageFromResponse(response));
        }

        resumeUpload(fileSize);
    }

    private boolean isResponseStatusSuccess(String responseStatus) {
        // Exact, case-sensitive match, so a null or missing status counts as failure.
        return SUCCESS_RESPONSE_STATUS.equals(responseStatus);
    }
}
