/*
 * Implements VaultConnection by passing each call to a VaultClient, adding its own checks for the
 * session and metadata calls. When the no-arg constructor is used, open() must run first, because
 * that path leaves vaultClient null until open creates it. open also registers this instance on
 * the Configuration and caches the session id. A few methods turn an "errors" array in the
 * response into a VDLException through checkForAPIFailure, and ls retries once with a trailing
 * slash. The remaining methods hand back the raw response map, leaving error checks to the caller.
 */
package velmeria.ecm.vaultloadertool.connector;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.client.VaultClient;
import velmeria.ecm.vaultloadertool.config.Configuration;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.fsa.processor.FileDownloader;
import velmeria.ecm.vaultloadertool.util.Util;

public class VaultApiConnection implements VaultConnection {
    /**
     * Source of the credentials and DNS read by open; this is either the singleton or the instance
     * given to the constructor.
     */
    private final Configuration config;
    private VaultClient vaultClient;
    /**
     * Cached after the first successful login so repeated open calls reuse it; setSessionId can
     * preset it to skip login.
     */
    private String sessionId;

    /**
     * Leaves vaultClient null; open creates it, so every delegating method needs open to have run
     * first or it fails with a NullPointerException.
     */
    public VaultApiConnection() {
        config = Configuration.getInstance();
    }

    /**
     * Builds the client eagerly with this configuration, so open keeps this client instead of
     * creating a default one.
     */
    public VaultApiConnection(velmeria.ecm.vaultloadertool.config.Configuration config) {
        this.config = config;
        vaultClient = new VaultClient(config);
    }

    @Override
    public Map<String, Object> getDocType(String type, String subtype, String classification) throws Exception {
        return vaultClient.getDocType(type, subtype, classification);
    }

    @Override
    public Map<String, Object> mdlDescribe(String type, String id) throws Exception {
        return vaultClient.mdlDescribe(type, id);
    }

    @Override
    public Map<String, Object> getObjectMetadata() throws Exception {
        // Unlike most other methods here, this one fails fast: any "errors" array in the result
        // becomes a VDLException carrying the Vault message.
        Map<String, Object> vaultResult = vaultClient.getObjectMetadata();

        String errMessage = checkForAPIFailure(vaultResult);
        if (errMessage != null && errMessage.length() > 0) {
            throw new VDLException(errMessage);
        }

        return vaultResult;
    }

    @Override
    public Map<String, Object> getSpecificObjectMetadata(String objectType) throws Exception {
        Map<String, Object> vaultResult = vaultClient.getObjectMetadata(objectType);

        String errMessage = checkForAPIFailure(vaultResult);
        if (errMessage != null && errMessage.length() > 0) {
            throw new VDLException(errMessage);
        }

        return vaultResult;
    }

    @Override
    public Map<String, Object> getLockedObjects() throws Exception {
        Map<String, Object> vaultResult = vaultClient.getLockedObjects();

        String errMessage = checkForAPIFailure(vaultResult);
        if (errMessage != null && errMessage.length() > 0) {
            throw new VDLException(errMessage);
        }

        return vaultResult;
    }

    @Override
    public Map<String, Object> getVofRecord(String vofObjectId, String vofRecordId) throws Exception {
        return vaultClient.getVofRecord(vofObjectId, vofRecordId);
    }

    @Override
    public Map<String, Object> executeVQL(String query) throws Exception {
        // Returns the raw response, so callers must look for an "errors" entry themselves.
        return vaultClient.executeVQL(query);
    }

    @Override
    public String open() throws Exception {
        // Registers this connection on the configuration before any check, so it stays registered
        // even when open then throws.
        config.setConnection(this);
        String username = config.getUsername();
        String password = config.getPassword();
        String dns = config.getDNS();

        // Both username and password must have values, or MISSING_PARAMETER is thrown. The DNS is
        // checked only after that, giving MISSING_DNS.
        if (Util.hasValue(username) && Util.hasValue(password)) {
            if (!Util.hasValue(dns)) {
                throw new VDLException(VDLError.MISSING_DNS);
            }

            if (vaultClient == null) {
                // Reached only after the no-arg constructor; the configuration-based constructor
                // has already set a client.
                vaultClient = new VaultClient();
            }

            if (sessionId == null) {
                // Login runs only while no session id is cached. A null result from login leaves
                // sessionId null and is reported as INVALID_CREDENTIALS below.
                sessionId = vaultClient.login(username, password);
            }

            if (sessionId == null)
                throw new VDLException(VDLError.INVALID_CREDENTIALS);
        } else throw new VDLException(VDLError.MISSING_PARAMETER);

        return sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public InputStream vaultLoaderExport(String objectType, String where, String columns, String nonEditable, String headersOnly, String source, String renditions, String type, String subtype, String classification) throws Exception {
        // The stream comes straight from the client; this class neither reads nor closes it.
        return vaultClient.vaultLoaderExport(objectType, where, columns, nonEditable, headersOnly, source, renditions, type, subtype, classification);
    }

    @Override
    public Map<String, Object> vaultLoaderUploadFile(String fileName, String identifier) throws Exception {
        return vaultClient.uploadFile(fileName, identifier);
    }

    @Override
    public InputStream retrieveFile(String fileName, String jobId) throws Exception {
        return vaultClient.retrieveFile(fileName, jobId);
    }

    @Override
    public InputStream vaultLoaderRequest(String action, String item, String csv, String originalFileName, String objectType, String idParam, String mapping, String deleteAll, boolean elEnabled, Boolean useRecordMigration, Boolean useDocumentMigration) throws Exception {
        return vaultClient.vaultLoaderRequest(action, item, csv, originalFileName, objectType, idParam, mapping, deleteAll, elEnabled, useRecordMigration, useDocumentMigration);
    }

    @Override
    public Map<String, Object> getVaultLoaderJobStatus(String jobId) throws Exception {
        return vaultClient.getVaultLoaderJobStatus(jobId);
    }

    @Override
    public Map<String, Object> getVaultLoaderJobStatus() throws Exception {
        return vaultClient.getVaultLoaderJobStatus();
    }

    @Override
    public Map<String, Object> getFileStagingJobStatus(String jobId) throws Exception {
        return vaultClient.getFileStagingJobStatus(jobId);
    }

    @Override
    public List<String> getObjects() throws Exception {
        List<String> objects = new ArrayList<>();
        // Goes through getObjectMetadata so that a Vault error throws before the "objects" array
        // is read. Each entry contributes its "name" string, in response order.
        Map<String, Object> objectMetadata = getObjectMetadata();
        JSONArray objectArray = (JSONArray) objectMetadata.get("objects");
        for (Object object : objectArray) {
            JSONObject jo = (JSONObject) object;
            objects.add((String) jo.get("name"));
        }

        return objects;
    }

    /**
     * Returns null when the response has no "errors" key. Otherwise only the first error is
     * inspected. Type API_LIMIT_EXCEEDED yields a fixed daily-limit message, a non-null message is
     * passed through, and anything else falls back to "Failure occurred in Vault".
     */
    private String checkForAPIFailure(Map<String, Object> vaultResult) {
        JSONArray errors = (JSONArray) vaultResult.get("errors");
        String errMsg = null;
        if (errors != null) {
            errMsg = "Failure occurred in Vault";
            JSONObject error = (JSONObject) errors.get(0);
            if (error != null) {
                if ("API_LIMIT_EXCEEDED".equals(error.get("type"))) {
                    errMsg = "Unable to perform requested operation. You may have reached your daily API transaction limit. Please contact Vault support.";
                } else if (error.get("message") != null) {
                    errMsg = (String) error.get("message");
                }
            }
        }
        return errMsg;
    }

    @Override
    public Map<String, Object> ls(String item, boolean recursive, Integer limit) throws Exception {
        Map<String, Object> firstResult = vaultClient.ls(item, recursive, limit);

        String error = checkForAPIFailure(firstResult);
        // Retries only when the path lacks a trailing slash and the error text matches the
        // item-not-found pattern. For example, "docs" failing with "The specified item docs cannot
        // be found" is queried again as "docs/".
        if (error != null && !Util.isPathEndingWithSlash(item)) {
            Matcher itemNotFoundMatcher = Pattern.compile("^The specified item .* cannot be found$").matcher(error);
            if (itemNotFoundMatcher.matches()) {
                //Add final slash and search again
                item += "/";
                Map<String, Object> secondResult = vaultClient.ls(item, recursive, limit);
                // The slash variant is used only if it has no error; otherwise the caller sees the
                // first failure, not the retry's.
                if (null == checkForAPIFailure(secondResult)) {
                    return secondResult;
                }
            }
        }

        return firstResult;
    }

    @Override
    public Map<String, Object> uploadSmallFile(String sourcePath, String targetPath, boolean overwrite) throws Exception {
        // Passes through without error inspection, as do the other file staging operations below.
        return vaultClient.uploadSmallFile(sourcePath, targetPath, overwrite);
    }

    @Override
    public Map<String, Object> uploadFilePart(String uploadSessionId, int partNumber, ByteBuffer bytes) throws Exception {
        return vaultClient.uploadFilePart(uploadSessionId, partNumber, bytes);
    }

    @Override
    public Map<String, Object> commitUploadSession(String uploadSessionId) throws Exception {
        return vaultClient.commitUploadSession(uploadSessionId);
    }

    @Override
    public Map<String, Object> abortUploadSession(String uploadSessionId) throws Exception {
        return vaultClient.abortUploadSession(uploadSessionId);
    }

    @Override
    public Map<String, Object> createUploadSession(String targetPath, boolean overwrite, long size) throws Exception {
        return vaultClient.createUploadSession(targetPath, overwrite, size);
    }

    @Override
    public Map<String, Object> getUploadSessions() throws Exception {
        return vaultClient.getUploadSessions();
    }

    @Override
    public Map<String, Object> getUrl(String url) throws Exception {
        return vaultClient.getUrl(url);
    }

    @Override
    public Map<String, Object> mkdir(String dir) throws Exception {
        return vaultClient.mkdir(dir);
    }

    @Override
    public Map<String, Object> rm(String item, boolean recursive) throws Exception {
        return vaultClient.rm(item, recursive);
    }

    @Override
    public Map<String, Object> rename(String item, String newitem) throws Exception {
        return vaultClient.rename(item, newitem);
    }

    @Override
    public Map<String, Object> move(String item, String path, boolean overwrite) throws Exception {
        return vaultClient.move(item, path, overwrite);
    }

    @Override
    public FileDownloader.DownloadResponse getFtpFileContent(String filePath, String range) throws Exception {
        return vaultClient.getFtpFileContent(filePath, range);
    }

    @Override
    public Map<String, Object> getVMCFlag(String name) throws Exception {
        // Checked like the metadata calls, so an error on a flag lookup surfaces as a VDLException
        // instead of an error map.
        Map<String, Object> result = vaultClient.getVMCFlag(name);

        String errMessage = checkForAPIFailure(result);
        if (errMessage != null && errMessage.length() > 0) {
            throw new VDLException(errMessage);
        }
        return result;
    }
}
