package velmeria.ecm.vaultloadertool.client;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.log4j.Logger;

import velmeria.ecm.vaultloadertool.config.Configuration;
import velmeria.ecm.vaultloadertool.connector.VaultApiConnection;
import velmeria.ecm.vaultloadertool.engine.OperationsController;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.fsa.processor.FileDownloader;
import velmeria.ecm.vaultloadertool.util.Util;

/**
 * Wraps the Vault REST endpoints used by the loader. Every call except login needs the session id
 * held by conn, and versioned paths use VERSION.
 */
public class VaultClient extends RESTClient {
    private static final Logger LOGGER = Logger.getLogger(VaultClient.class);

    private Configuration config;
    private VaultApiConnection conn;

    /**
     * Computed once, when the class is first loaded, and shared by every request. It must stay
     * declared after LOGGER: static fields initialize in source order, and getAPIVersion logs in
     * its catch block.
     */
    protected static final String VERSION = getAPIVersion();

    private static final String AUTH_URL = "/auth";
    private static final String GET_DOC_TYPE_URL = "/metadata/objects/documents/types";
    private static final String MDL_DESCRIBE_URL = "/configuration";
    private static final String OBJECT_METADATA_URL = "/metadata/vobjects";
    private static final String LOCKED_OBJECTS_URL = "/vaultloader/lockedObjects";
    private static final String VOF_OBJECTS_URL = "/vobjects";
    private static final String VQL_URL = "/query";
    private static final String UPLOAD_FILE_URL = "/vaultloader/uploadFile";
    private static final String VAULT_LOADER_URL = "/vaultloader";
    private static final String EXPORT_URL = "/vaultloader/export";
    private static final String RETRIEVE_FILE_URL = "/vaultloader/retrieveFile";
    private static final String VAULT_LOADER_JOB_STATUS_URL = "/vaultloader/job/status";
    private static final String FILE_STAGING_JOB_STATUS_URL = "/vaultloader/file_staging/job/status";
    private static final String FILE_STAGING_VMC_FLAG_URL = "/vaultloader/file_staging/vmc_flag";

    /**
     * LS_URL and SMALL_UPLOAD_URL are the same path. Listing uses GET and small uploads use POST.
     */
    private static final String FSA_URL_PREFIX = "/services/file_staging/";
    protected static final String LS_URL = FSA_URL_PREFIX + "items";
    protected static final String SMALL_UPLOAD_URL = FSA_URL_PREFIX + "items";
    protected static final String UPLOAD_SESSION_URL = FSA_URL_PREFIX + "upload";

    public VaultClient() {
        this.config = Configuration.getInstance();
        this.conn = (VaultApiConnection) this.config.getConnection();
    }

    /**
     * conn is not set by this constructor. Of the methods here, only login works without it, since
     * every other one reads conn.getSessionId().
     */
    public VaultClient(Configuration config) {
        this.config = config;
    }

    /**
     * This is going to be used to gain and validate the session id
     * @param username
     * @param password
     * @return
     * @throws Exception
     */
    public String login(String username, String password) throws Exception {
        // login does not call validateAuthToken, because it is the call that obtains the session.
        // The result is null if the response has no "sessionId" entry.
        Object[] params = {"username", username,
                "password", password};
        Map<String, Object> result = request("POST", config.getDNS(), VERSION, AUTH_URL, params, null, null);
        String sessionId = (String) result.get("sessionId");
        return sessionId;
    }

    public Map<String, Object> mdlDescribe(String type, String id) throws Exception {
        validateAuthToken();
        // Targets "/configuration/<type>" when id is null, or "/configuration/<type>.<id>"
        // otherwise.
        Map<String, Object> result = request("GET", config.getDNS(), VERSION, MDL_DESCRIBE_URL + "/" + type + (id==null ? "" : "." + id ), null, conn.getSessionId(), null);
        return result;
    }

    public Map<String, Object> getObjectMetadata() throws Exception {
        validateAuthToken();
        Map<String, Object> result = request("GET",config.getDNS(), VERSION,  OBJECT_METADATA_URL, null, conn.getSessionId(), null );
        return result;
    }

    public Map<String, Object> getLockedObjects() throws Exception {
        validateAuthToken();
        Map<String, Object> result = request("GET", config.getDNS(), VERSION, LOCKED_OBJECTS_URL, null, conn.getSessionId(), null);
        return result;
    }

    public Map<String, Object> getObjectMetadata(String objectType) throws Exception {
        validateAuthToken();
        Map<String, Object> result = request("GET", config.getDNS(), VERSION, OBJECT_METADATA_URL + '/' + objectType, null, conn.getSessionId(), null);
        return result;
    }

    public Map<String, Object> getVofRecord(String vofObjectId, String vofRecordId) throws Exception {
        validateAuthToken();
        Map<String, Object> result = request("GET", config.getDNS(), VERSION, VOF_OBJECTS_URL + '/' + vofObjectId + '/' + vofRecordId, null, conn.getSessionId(), null);
        return result;
    }

    /**
     * Execute a VQL query.
     * @param query
     * @return
     * @throws Exception
     */
    public Map<String, Object> executeVQL(String query) throws Exception {
        validateAuthToken();
        // The query is encoded with UTF-8 form encoding, so spaces are sent as "+".
        Map<String, Object> result = request("GET", config.getDNS(), VERSION, VQL_URL +
                "?q=" + URLEncoder.encode(query, "UTF-8"), null, conn.getSessionId(), null );
        return result;
    }

    /**
     * Invoke a GET call to the specified URL.
     * @param apiUrl A relative path, e.g /api/v24.1/vobjects/test/1234
     * @return
     * @throws Exception
     */
    public Map<String, Object> get(String apiUrl) throws Exception {
        validateAuthToken();

        Map<String, Object> result = request("GET", config.getDNS(), apiUrl, conn.getSessionId() );
        return result;
    }

    public InputStream vaultLoaderExport(String objectType, String where, String columns, String nonEditable, String headersOnly, String source, String renditions,
                                         String type, String subtype, String classification) throws Exception {
        validateAuthToken();
        Object[] params = {"objecttype", objectType, "where", where, "columns", columns, "nonEditable", nonEditable, "headersOnly", headersOnly, "type", type, "subtype", subtype, "classification", classification, "source", source, "renditions", renditions};

        return requestIS("POST",config.getDNS(), VERSION,  EXPORT_URL, params, conn.getSessionId());
    }

    /**
     * upload a file and get a 'fileHandler'
     * @param fileName name of the file to upload
     * @return JSON document with file handle.
     * @throws Exception
     */
    public Map<String, Object> uploadFile(String fileName, String identifier) throws Exception {
        validateAuthToken();
        //Does the file exist?
        File file = new File(fileName);
        // The local file is checked first so a missing file fails without any network call.
        if ( !file.exists() ) {
            throw new VDLException(VDLError.FILE_DOES_NOT_EXIST, "File " + fileName + " does not exist.");
        }
        Map<String, Object> result = request("POST", config.getDNS(), VERSION,  UPLOAD_FILE_URL, new String[]{ "identifier", identifier }, conn.getSessionId(), file);
        return result;
    }

    /**
     * Uploads a small file in a single request.
     * @param sourcePath the path of the file to upload.
     * @param targetPath the path of the new file in the File Staging Server.
     * @param overwrite indicates if existing file(s) are overwritten.
     * @return
     * @throws Exception
     */
    public Map<String, Object> uploadSmallFile(String sourcePath, String targetPath, boolean overwrite) throws Exception {
        validateAuthToken();

        File file = new File(sourcePath);
        if (!file.exists()) {
            throw new VDLException(VDLError.FILE_DOES_NOT_EXIST, "File " + sourcePath + " does not exist.");
        }

        // file.length() is a long that is widened to double here, which is why the size parameter
        // carries a ".0".
        List<String> params = getParamsForSmallUpload(file.getName(), targetPath, overwrite, file.length());

        Map<String, Object> result = request("POST", config.getDNS(), VERSION,  SMALL_UPLOAD_URL, params.toArray(), conn.getSessionId(), file);
        return result;
    }

    /**
     * Uploads a part (byte array) of a large file (upload session) to the file staging server.
     * @param uploadSessionId the ID of the upload session.
     * @param partNumber the number of the part to upload.
     * @param bytes the bytes of the part.
     * @return
     * @throws Exception
     */
    public Map<String, Object> uploadFilePart(String uploadSessionId, int partNumber, ByteBuffer bytes) throws Exception {
        validateAuthToken();

        Object[] params = new Object[1];
        params[0] = bytes;

        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Content-Type", ContentType.APPLICATION_OCTET_STREAM.getMimeType());
        additionalHeaders.put("X-VaultAPI-FilePartNumber", String.valueOf(partNumber));

        // Builds the full "/api/<version>" path itself and uses the overload that takes headers.
        // The ByteBuffer is the only parameter. The part number travels in the
        // X-VaultAPI-FilePartNumber header, not in the URL.
        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("upload")
                .append("/").append(uploadSessionId);

        return request("PUT", config.getDNS(), apiUrlBuilder.toString(), params, conn.getSessionId(), additionalHeaders);
    }

    /**
     * Commits an upload session.
     * After committing an upload session, the file upload is synchronized as a file in the file staging server.
     * @param uploadSessionId the id of the upload session to commit.
     * @return
     * @throws Exception
     */
    public Map<String, Object> commitUploadSession(String uploadSessionId) throws Exception {
        validateAuthToken();

        // Same URL as uploadFilePart and abortUploadSession. Only the HTTP method tells commit
        // (POST), part upload (PUT) and abort (DELETE) apart.
        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("upload")
                .append("/").append(uploadSessionId);

        return request("POST", config.getDNS(), apiUrlBuilder.toString(), null, conn.getSessionId(), null);
    }

    /**
     * Aborts the specified upload session.
     * After aborting an upload session, all the uploaded parts will be deleted, and
     * the session will be removed from the list of active sessions.
     * @param uploadSessionId the id of the upload session to abort.
     * @return
     * @throws Exception
     */
    public Map<String, Object> abortUploadSession(String uploadSessionId) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("upload")
                .append("/").append(uploadSessionId);

        return request("DELETE", config.getDNS(), apiUrlBuilder.toString(), conn.getSessionId());
    }

    /**
     * Creates a resumable file upload session that can be used to upload a large file.
     * @param targetPath the path of the new file in the File Staging Server.
     * @param overwrite indicates if existing file(s) are overwritten.
     * @param size the size of the file in bytes.
     * @return
     * @throws Exception
     */
    public Map<String, Object> createUploadSession(String targetPath, boolean overwrite, long size) throws Exception {
        validateAuthToken();

        List<String> params = getParamsForUploadSessionCreation(targetPath, overwrite, size);

        Map<String, Object> result = request("POST", config.getDNS(), VERSION,  UPLOAD_SESSION_URL, params.toArray(), conn.getSessionId(),null);
        return result;
    }

    /**
     * Returns a list of all active upload sessions.
     * Information about each upload session is returned as a JSON object.
     * @return
     * @throws Exception
     */
    public Map<String, Object> getUploadSessions() throws Exception {
        validateAuthToken();

        Map<String, Object> result = request("GET", config.getDNS(), VERSION,  UPLOAD_SESSION_URL, null, conn.getSessionId(), null);
        return result;
    }

    /**
     * List of request parameters for a small file upload.
     * @param name the name of the new file in the File Staging Server.
     * @param path the path of the new file in the File Staging Server.
     * @param overwrite indicates if existing file(s) are overwritten.
     * @param size the size of the file.
     * @return
     */
    protected static List<String> getParamsForSmallUpload(String name, String path, boolean overwrite, double size) {
        // Builds a flat key, value, key, value list; the capacity of 10 holds the five pairs. size
        // is a double, so a 1024-byte file is sent as "1024.0".
        List<String> params = new ArrayList<>(10);

        params.add("kind"); params.add("file");
        params.add("name"); params.add(name);
        params.add("path"); params.add(path);
        params.add("overwrite"); params.add(Boolean.toString(overwrite));
        params.add("size"); params.add(String.valueOf(size));

        return params;
    }

    /**
     * List of request parameters for creating a resumable file upload session.
     * @param path the path of the new file in the File Staging Server.
     * @param overwrite indicates if existing file(s) are overwritten.
     * @param size the total size of the file in bytes.
     * @return
     */
    protected static List<String> getParamsForUploadSessionCreation(String path, boolean overwrite, long size) {
        // Same flat key/value layout with three pairs. Here size is a long, so 1024 is sent as
        // "1024".
        List<String> params = new ArrayList<>(6);

        params.add("path"); params.add(path);
        params.add("overwrite"); params.add(Boolean.toString(overwrite));
        params.add("size"); params.add(String.valueOf(size));

        return params;
    }

    /**
     * Retrieve a file as a stream.
     * @param fileName the name of the file to retrieve.
     * @param jobId the id of the job that runs the command.
     * @return
     * @throws Exception
     */
    public InputStream retrieveFile(String fileName, String jobId) throws Exception {
        validateAuthToken();

        Object[] params = {"fileName", fileName, "jobId", jobId};
        InputStream is = requestStream("POST", config.getDNS(), VERSION, RETRIEVE_FILE_URL, params, conn.getSessionId());
        return is;
    }

    /**
     * This checks only that a session id is present, not that the server still accepts it. It
     * fails with INVALID_CREDENTIALS before any network call is made.
     */
    private void validateAuthToken() throws VDLException {
        String sessionId = conn.getSessionId();
        if ( !Util.hasValue(sessionId) ) {
            throw new VDLException(VDLError.INVALID_CREDENTIALS);
        }
    }

    /**
     * Sends a Vault Loader request.
     * @param action - this is the requested action upsert, insert, delet, cleandeletedocs, activate, inactivate
     * @param item
     * @param csv
     * @param originalFileName
     * @param objectType
     * @param idParam
     * @param mapping
     * @param deleteAll
     * @param elEnabled
     * @param useRecordMigration
     * @param useDocumentMigration
     * @return
     * @throws Exception
     */
    public InputStream vaultLoaderRequest(String action, String item, String csv, String originalFileName, String objectType, String idParam,
                                          String mapping, String deleteAll, boolean elEnabled, Boolean useRecordMigration, Boolean useDocumentMigration)
            throws Exception {
        validateAuthToken();
        // useRecordMigration and useDocumentMigration are boxed Booleans and are dereferenced with
        // toString(), so a null for either throws before any request is sent. elEnabled is
        // primitive and always converts.
        Object[] params = {
                "action", action,
                "item", item,
                "csv", csv,
                "originalFileName", originalFileName,
                "objecttype", objectType,
                "idParam", idParam,
                "mapping", mapping,
                "deleteAll", deleteAll,
                "elEnabled", String.valueOf(elEnabled),
                "useRecordMigration", useRecordMigration.toString(),
                "useDocumentMigration", useDocumentMigration.toString()
        };
        return requestIS("POST",config.getDNS(), VERSION,  VAULT_LOADER_URL, params, conn.getSessionId());
    }

    /**
     * call document types api returns
     * @param type the parent type
     * @param subtype the subtype
     * @param classification the classification
     * @return Map<String, Object> the available options at each level. Returns all types if no params are passed in
     * @throws Exception
     */
    public Map<String, Object> getDocType(String type, String subtype, String classification) throws Exception {
        validateAuthToken();
        String docTypeEndpoint = "/api/" + VERSION + GET_DOC_TYPE_URL;
        // Path levels nest. subtype is ignored unless type is given, and classification is ignored
        // unless subtype is given. These values are appended without URL encoding.
        if (type != null) {
            docTypeEndpoint += "/" + type;
            if (subtype != null){
                docTypeEndpoint += "/subtypes/" + subtype;
                if (classification != null)
                    docTypeEndpoint += "/classification/" + classification;
            }
        }
        return request("GET", config.getDNS(), docTypeEndpoint, conn.getSessionId());
    }

    /**
     * return the status of a vault loader job
     */
    public Map<String, Object> getVaultLoaderJobStatus(String jobId) throws Exception {
        validateAuthToken();
        Object[] params = {"jobId", jobId};

        // jobId is sent both as a path segment and as a request parameter.
        return request("GET", config.getDNS(), VERSION,  VAULT_LOADER_JOB_STATUS_URL + "/" + jobId, params, conn.getSessionId(), null);
    }

    /**
     * return the status of all vault loader jobs associated with this session
     */
    public Map<String, Object> getVaultLoaderJobStatus() throws Exception {
        validateAuthToken();

        return request("GET", config.getDNS(), VERSION, VAULT_LOADER_JOB_STATUS_URL, null, conn.getSessionId(), null);
    }

    /**
     * Returns the status of a File Staging job.
     * @param jobId the ID of the job.
     * @return
     * @throws Exception
     */
    public Map<String, Object> getFileStagingJobStatus(String jobId) throws Exception {
        validateAuthToken();

        return request("GET", config.getDNS(), "/api/" + VERSION + FILE_STAGING_JOB_STATUS_URL + "/" + jobId, conn.getSessionId());
    }

    /**
     * Generic method to get a URL.
     * @param url
     * @return
     * @throws Exception
     */
    public Map<String, Object> getUrl(String url) throws Exception {
        validateAuthToken();

        // No host from config is supplied here, unlike the other calls, so url has to carry the
        // full address.
        return request("GET", "", url, conn.getSessionId());
    }

    /**
     * Returns a list of files and folders at a specified path location.
     * @param item the specified path location; if empty, the root folder is used.
     * @param limit the maximum number of files and folders to be returned in the response.
     * @param recursive whether the list of the entry type is applied at all levels or only at the current path location.
     * @return
     * @throws Exception
     */
    public Map<String, Object> ls(String item, boolean recursive, Integer limit) throws Exception {
        validateAuthToken();

        return request("GET", config.getDNS(), getAPIUrlForLS(item, recursive, limit), conn.getSessionId());
    }

    protected String getAPIUrlForLS(String item, boolean recursive, Integer limit) throws Exception {
        StringBuilder apiUrlBuilder = new StringBuilder("/api/").append(VERSION).append(LS_URL);

        if (Util.hasValue(item)) {
            apiUrlBuilder.append(buildItemStringInURL(item));
            // buildItemStringInURL drops any trailing slash. It is restored here so a path given
            // with a trailing slash keeps it in the request.
            if (Util.isPathEndingWithSlash(item)) {
                apiUrlBuilder.append("/");
            }
        }

        // HashMap gives no fixed order, so "limit" and "recursive" may appear in either order in
        // the query string.
        Map<String, String> params = new HashMap<>();
        if (limit != null) {
            params.put("limit", limit.toString());
        }
        if (recursive) {
            params.put("recursive", Boolean.TRUE.toString());
        }
        if (!params.isEmpty()) {
            apiUrlBuilder.append("?").append(getParamsString(params));
        }

        return apiUrlBuilder.toString();
    }

    /**
     * Normalizes backslashes to forward slashes and URL-encodes each segment separately, so the
     * separators stay literal while names are escaped. Empty segments are dropped, which collapses
     * leading, doubled and trailing slashes. For example, "\a b\\c/" becomes "/a+b/c". An empty
     * item yields "".
     */
    private String buildItemStringInURL(String item) throws Exception {
        item = item.replace("\\", "/");
        StringBuilder builder = new StringBuilder();
        if (Util.hasValue(item)) {
            String[] itemParts = item.split("/");
            for (String part : itemParts) {
                if (Util.hasValue(part)) {
                    builder.append("/").append(URLEncoder.encode(part, "UTF-8"));
                }
            }
        }
        return builder.toString();
    }

    /**
     * Encodes each key and value with UTF-8 and joins them as key=value pairs separated by "&".
     * For example, {limit=10} gives "limit=10". An empty map gives "".
     */
    protected String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append( URLEncoder.encode(entry.getKey(), "UTF-8") );
            result.append( "=" );
            result.append( URLEncoder.encode(entry.getValue(), "UTF-8") );
            result.append( "&" );
        }

        String resultString = result.toString();
        // Removes the "&" left after the last pair. The length check keeps an empty map from
        // calling substring with -1.
        return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
    }

    /**
     * Creates a folder in the File Staging Server.
     * @param dir the path of the new folder.
     * @return
     * @throws Exception
     */
    public Map<String, Object> mkdir(String dir) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("items");
        // The whole folder path is encoded as one query value, so its slashes become %2F. Item
        // paths elsewhere are instead split and encoded per segment.
        apiUrlBuilder.append("?path=").append(URLEncoder.encode(dir, "UTF-8"));
        apiUrlBuilder.append("&kind=").append("folder");

        return request("POST", config.getDNS(), apiUrlBuilder.toString(), conn.getSessionId());
    }

    /**
     * Removes files or folders in the File Staging Server.
     * @param item the path of the file or folder.
     * @param recursive indicates if a folder is removed recursively.
     * @return
     * @throws Exception
     */
    public Map<String, Object> rm(String item, boolean recursive) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("items");
        // The item path goes in the URL. recursive=true is the only query parameter ever added
        // here.
        apiUrlBuilder.append(buildItemStringInURL(item));
        if (recursive) {
            apiUrlBuilder.append("?recursive=true");
        }
        return request("DELETE", config.getDNS(), apiUrlBuilder.toString(), conn.getSessionId());
    }

    /**
     * Renames a file or folder in the File Staging Server.
     * @param item the path of the file or folder.
     * @param newitem the new name of the file or folder.
     * @return
     * @throws Exception
     */
    public Map<String, Object> rename(String item, String newitem) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("items");
        apiUrlBuilder.append(buildItemStringInURL(item));
        List<String> params = new ArrayList<>();
        // "name" is sent as a form-urlencoded body and holds only the new name, not a path. The
        // item keeps its parent folder.
        params.add("name"); params.add(newitem);
        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

        return request("PUT", config.getDNS(), apiUrlBuilder.toString(), params.toArray(), conn.getSessionId(), additionalHeaders);
    }

    /**
     * Moves a file or folder to a new location in the File Staging Server.
     * @param item the path of the file or folder.
     * @param path the path of the new location of the file or folder.
     * @param overwrite indicates if existing file(s) are overwritten.
     * @return
     * @throws Exception
     */
    public Map<String, Object> move(String item, String path, boolean overwrite) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("items");
        apiUrlBuilder.append(buildItemStringInURL(item));
        List<String> params = new ArrayList<>();
        // The target location is sent as "parent", together with the overwrite flag, in a
        // form-urlencoded body.
        params.add("parent"); params.add(path);
        params.add("overwrite"); params.add(Boolean.toString(overwrite));
        Map<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("Content-Type", ContentType.APPLICATION_FORM_URLENCODED.getMimeType());

        return request("PUT", config.getDNS(), apiUrlBuilder.toString(), params.toArray(), conn.getSessionId(), additionalHeaders);
    }

    /**
     * Returns the content of a file in the File Staging Server.
     * @param filePath the path of the file.
     * @param range the byte range to inform which range of bytes is returned; null returns the entire content of the file.
     * @return
     * @throws Exception
     */
    public FileDownloader.DownloadResponse getFtpFileContent(String filePath, String range) throws Exception {
        validateAuthToken();

        // The range header is added only when a range is given. Without it the whole file content
        // is requested.
        Map<String, String> additionalHeaders = null;
        if (range != null) {
            additionalHeaders = new HashMap<>();
            additionalHeaders.put("range", range);
        }

        StringBuilder apiUrlBuilder = new StringBuilder(config.getDNS())
                .append("/api/")
                .append(VERSION).append(FSA_URL_PREFIX)
                .append("items/content");
        apiUrlBuilder.append(buildItemStringInURL(filePath));

        // The response is dispatched on Content-Type. Binary content comes back as an open stream
        // for the caller to read. A JSON body comes back parsed, with no stream.
        try {
            HttpResponse resp = request("GET", apiUrlBuilder.toString(), null, conn.getSessionId(), null, additionalHeaders);
            String contentType = resp.getEntity().getContentType().getValue();
            // startsWith lets parameterized types such as "application/json;charset=UTF-8" still
            // match.
            if (contentType.startsWith(ContentType.APPLICATION_OCTET_STREAM.getMimeType())) {
                return new FileDownloader.DownloadResponse(resp.getEntity().getContent(), null);
            } else if (contentType.startsWith(ContentType.APPLICATION_JSON.getMimeType())) {
                return new FileDownloader.DownloadResponse(null, (Map) parseAsJSON(resp));
            } else {
                LOGGER.error("getFtpFileContent returned the following response: " + readResponse(resp));
                throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
            }
        } catch (VDLException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.error("Error making request to specified DNS.", ex);
            throw new VDLException(VDLError.ERROR_IN_REQUEST_TO_VAULT, "Error making request to specified DNS.");
        }
    }

    /**
     * Returns the VMC flag value for a given Vault name.
     * @param name the name of the Vault.
     * @return
     * @throws Exception
     */
    public Map<String, Object> getVMCFlag(String name) throws Exception {
        validateAuthToken();

        StringBuilder apiUrlBuilder = new StringBuilder("/api/")
                .append(VERSION).append(FILE_STAGING_VMC_FLAG_URL);
        apiUrlBuilder.append("?name=").append(URLEncoder.encode(name, "UTF-8"));
        return request("GET", config.getDNS(), apiUrlBuilder.toString(), conn.getSessionId());
    }

    /**
     * Takes the first two dot-separated numbers of the tool version as the API version. For
     * example, "22.2.1" gives "v22.2". Anything older than 21.4, such as "21.2.0", is raised to
     * "v21.3". A version with no dot or a non-numeric part throws, and that throw is caught below.
     */
    private static String getAPIVersion() {
        try {
            OperationsController operationsController = new OperationsController();
            String version = operationsController.getVersion();
            String[] buildVersion = version.split("\\.");
            int majorVersion = Integer.parseInt(buildVersion[0]);
            int minorVersion = Integer.parseInt(buildVersion[1]);
            return (majorVersion < 21 || (majorVersion == 21 && minorVersion < 4)) ?
                "v21.3" : "v" + majorVersion + "." + minorVersion;
        } catch (Exception e) {
            // This fallback is v23.1, not the v21.3 floor used above, so an unreadable version
            // targets a newer API than an old but readable one.
            LOGGER.warn("Exception occurred trying to get API version, defaulting to v23.1.", e);
            return "v23.1";
        }
    }
}
