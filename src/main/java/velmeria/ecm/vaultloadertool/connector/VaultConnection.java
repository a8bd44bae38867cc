/*
 * Declares the operations the tool performs against Vault: opening a session, reading document and
 * object metadata, and running VQL queries. It also covers loader export, import and job status,
 * plus file staging listing, upload, download and management. Callers obtain an instance from
 * VaultConnector and call open before the rest. The API implementation returns raw response maps
 * for most calls.
 */
package velmeria.ecm.vaultloadertool.connector;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import velmeria.ecm.vaultloadertool.fsa.processor.FileDownloader;

public interface VaultConnection {
    /**
     * Returns the session identifier; in the API implementation, repeat calls reuse the cached
     * session rather than logging in again.
     */
    String open() throws Exception;

    Map<String, Object> getDocType(String type, String subtype, String classification) throws Exception;

    Map<String, Object> mdlDescribe(String type, String id) throws Exception;

    Map<String, Object> getObjectMetadata() throws Exception;

    Map<String, Object> getSpecificObjectMetadata(String objectType) throws Exception;

    Map<String, Object> getLockedObjects() throws Exception;

    Map<String, Object> getVofRecord(String vofObjectId, String vofRecordId) throws Exception;

    Map<String, Object> executeVQL(String query) throws Exception;

    InputStream vaultLoaderExport(String objectType, String where, String columns, String nonEditable, String headersOnly, String source, String renditions, String type, String subtype, String classification) throws Exception;

    Map<String, Object> vaultLoaderUploadFile(String fileName, String identifier) throws Exception;

    InputStream retrieveFile(String fileName, String jobId) throws Exception;

    /**
     * useRecordMigration and useDocumentMigration are boxed Booleans passed to the client
     * unchanged, while elEnabled is a primitive.
     */
    InputStream vaultLoaderRequest(String action, String item, String csv, String originalFileName, String objectType, String idParam, String mapping, String deleteAll, boolean elEnabled, Boolean useRecordMigration, Boolean useDocumentMigration) throws Exception;

    Map<String, Object> getVaultLoaderJobStatus(String jobId) throws Exception;

    Map<String, Object> getVaultLoaderJobStatus() throws Exception;

    Map<String, Object> getFileStagingJobStatus(String jobId) throws Exception;

    /**
     * In the API implementation, a not-found error on a path without a trailing slash triggers one
     * retry with the slash added.
     */
    Map<String, Object> ls(String item, boolean recursive, Integer limit) throws Exception;

    Map<String, Object> uploadSmallFile(String sourcePath, String targetPath, boolean overwrite) throws Exception;

    Map<String, Object> uploadFilePart(String uploadSessionId, int partNumber, ByteBuffer bytes) throws Exception;

    Map<String, Object> commitUploadSession(String uploadSessionId) throws Exception;

    Map<String, Object> abortUploadSession(String uploadSessionId) throws Exception;

    Map<String, Object> createUploadSession(String targetPath, boolean overwrite, long size) throws Exception;

    Map<String, Object> getUploadSessions() throws Exception;

    /**
     * Returns object names only; the API implementation derives them from getObjectMetadata and
     * throws on a Vault error.
     */
    List<String> getObjects() throws Exception;

    Map<String, Object> getUrl(String url) throws Exception;

    Map<String, Object> mkdir(String dir) throws Exception;

    Map<String, Object> rm(String item, boolean recursive) throws Exception;

    Map<String, Object> rename(String item, String newitem) throws Exception;

    Map<String, Object> move(String item, String path, boolean overwrite) throws Exception;

    FileDownloader.DownloadResponse getFtpFileContent(String filePath, String range) throws Exception;

    Map<String, Object> getVMCFlag(String name) throws Exception;
}
