/*
 * Downloads one staged file to a local path as a Runnable, so many instances can run in parallel
 * while sharing one DownloadProgress and one OutputLogger. DownloadProgress keeps a JSON map from
 * each file's hash code to a completed flag and writes it to download_session.json after every
 * change. A later run with the same session id reloads that map to skip finished files and append
 * to partial ones. Files at or above the synchronous size limit are fetched in ranged chunks;
 * smaller ones are fetched in a single request.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class FileDownloader implements Runnable {

	private final FileInfo fileInfo;
	private final String downloadPath;
	private final long sessionId;
	private final Long maxSynchronousUploadSizeInBytes;
	private final Long chunkSizeInBytes;
	private final boolean overwrite;
	private VaultConnection conn;
	private volatile DownloadProgress downloadProgress;
	private volatile OutputLogger commandOutputLogger;

	private static final Logger LOGGER = Logger.getLogger(FileDownloader.class);
	private static final Long PROGRESS_UPDATE_INTERVAL = 30000L;

	/**
	 * downloadFile treats a non-null JSON response as an error or the end of the download, and
	 * reads the stream only when the JSON is null.
	 */
	public static class DownloadResponse {
		private final InputStream inputStream;
		private final Map<String, Object> jsonResponse;

		public DownloadResponse(InputStream inputStream, Map<String, Object> jsonResponse) {
			this.inputStream = inputStream;
			this.jsonResponse = jsonResponse;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public Map<String, Object> getJsonResponse() {
			return jsonResponse;
		}
	}

	/**
	 * Layout: {"session_id": id, "files": {hashCode: true|false}}, where false marks a download
	 * that was started but not finished.
	 */
	public static class DownloadProgress {
		final static String JSON_FILES_FIELD = "files";
		final static String JSON_SESSION_ID_FIELD = "session_id";
		private static final String DOWNLOAD_SESSION_FILE_NAME = "download_session.json";

		private final JSONObject downloadProgress;
		private boolean resumeSession = false;

		public DownloadProgress(long sessionId) {
			this.downloadProgress = initDownloadProgress(sessionId);
		}

		private JSONObject initDownloadProgress(long sessionId) {
			JSONObject dp = getDownloadProgressFromSession(sessionId);
			if (dp != null) {
				resumeSession = true;
			} else {
				JSONObject newDownloadProgress = new JSONObject();
				newDownloadProgress.put(JSON_SESSION_ID_FIELD, sessionId);
				newDownloadProgress.put(JSON_FILES_FIELD, new JSONObject());
				dp = newDownloadProgress;
			}
			return dp;
		}

		/**
		 * A missing file, a file that fails to parse, a file missing either field, or one with a
		 * different session id all give null, and so a fresh progress object. Parse and cast
		 * failures are only logged.
		 */
		private JSONObject getDownloadProgressFromSession(long sessionId) {
			JSONObject dp = null;
			File sessionFile = new File(DOWNLOAD_SESSION_FILE_NAME);
			if (sessionFile.exists() && sessionFile.isFile()) {
				try (Reader reader = new FileReader(sessionFile)) {
					JSONParser parser = new JSONParser();
					JSONObject obj = (JSONObject) parser.parse(reader);
					if (isProgressJsonValid(obj)) {
						long sid = (Long) obj.get(JSON_SESSION_ID_FIELD);
						if (sid == sessionId) {
							dp = obj;
						}
					}
				} catch (Exception e) {
					LOGGER.warn("Download progress file is corrupted, a new download progress will be used.", e);
				}
			}
			return dp;
		}

		private boolean isProgressJsonValid(JSONObject obj) {
			return obj.containsKey(JSON_SESSION_ID_FIELD) && obj.containsKey(JSON_FILES_FIELD)
					&& obj.get(JSON_FILES_FIELD) instanceof JSONObject;
		}

		/**
		 * Synchronized so that parallel downloaders do not interleave map changes and file writes.
		 * The full progress JSON is written after every single change.
		 */
		public synchronized void updateDownloadProgress(final String fileHashCode, final boolean complete) {
			JSONObject files = (JSONObject) this.downloadProgress.get(JSON_FILES_FIELD);
			files.put(fileHashCode, complete);
			OutputLogger sessionFileLogger = new OutputLogger(new File(DOWNLOAD_SESSION_FILE_NAME));
			sessionFileLogger.logMessage(this.downloadProgress.toJSONString());
			sessionFileLogger.close();
		}

		public boolean getResumeSession() {
			return resumeSession;
		}

		public JSONObject getFiles() {
			return (JSONObject) this.downloadProgress.get(JSON_FILES_FIELD);
		}
	}

	public FileDownloader(VaultConnection conn, FileInfo fileInfo, String downloadPath,
			OutputLogger outputLogger, DownloadProgress downloadProgress,
			final long sessionId,
			int maxSynchronousUploadSizeInMB, int uploadPartSize, boolean overwrite) {
		this.conn = conn;
		this.fileInfo = fileInfo;
		this.downloadPath = downloadPath;
		this.sessionId = sessionId;
		this.maxSynchronousUploadSizeInBytes = maxSynchronousUploadSizeInMB * Util.SIZE_MB;
		this.chunkSizeInBytes = uploadPartSize * Util.SIZE_MB;
		this.overwrite = overwrite;
		this.commandOutputLogger = outputLogger;
		this.downloadProgress = downloadProgress;
	}

	/**
	 * Decides where to start from the saved progress, checks the local target, then loops over
	 * requests and appends each chunk to the file. A new download is marked incomplete when the
	 * file is opened and marked complete once all bytes are fetched. Each failure is logged with
	 * the parent item as prefix and ends only this file.
	 */
	public void downloadFile() {
		String localDownloadPath = fileInfo.getDownloadTargetPath(this.downloadPath);
		Long fileSize = fileInfo.getSize();
		long startByte = 0;
		boolean newDownload = true;
		boolean markedIncomplete = false;
		boolean useResumableDownload = fileSize >= maxSynchronousUploadSizeInBytes;
		boolean resumeSession = downloadProgress.getResumeSession();
		String downloadMessagePrefix = "[" + fileInfo.getPath() + "] ";
		String errorMessagePrefix = "[" + fileInfo.getParentItem() + "]: ";
		JSONObject files = downloadProgress.getFiles();
		// The progress key is the FileInfo hash code, so a resumed run recognises a file only when
		// FileInfo gives the same hash as in the earlier run.
		String hashCode = String.valueOf(this.fileInfo.hashCode());
		// Other downloaders change the map while holding the progress object's lock.
		Object complete;
		synchronized (downloadProgress) {
			complete = files.get(hashCode);
		}

		// Saved state is used only when the session was resumed; otherwise every file starts as a
		// new download from byte 0.
		if (resumeSession && complete != null) {
			if (Boolean.TRUE.equals(complete)) {
				logMessage(downloadMessagePrefix + "already downloaded");
				return;
			} else if (Boolean.FALSE.equals(complete)) {
				markedIncomplete = true;
				// An incomplete file resumes at the local file's length only for ranged downloads.
				// A single-request file starts again at 0 and, because newDownload stays true, is
				// truncated when opened.
				startByte = !useResumableDownload ? 0 : getStartingByteToDownload(localDownloadPath);
				if (startByte != 0) {
					newDownload = false;
				}
			}
		}

		// For a file marked incomplete, the existing partial file is expected, so the overwrite
		// check is skipped for it, also when it is downloaded again from the start.
		if (!validateLocalDownloadLocation(!markedIncomplete)) {
			return; // validateLocalDownloadLocation has already logged a message.
		}

		// When the partial local file already has the full length, for example 120 MB of 120 MB,
		// nothing is requested and the file is marked complete.
		if (fileSize > 0 && startByte == fileSize) {
			logMessage(downloadMessagePrefix + "already downloaded");
			downloadProgress.updateDownloadProgress(hashCode, true);
			return;
		}

		FileOutputStream fileOutputStream = null;
		try {
			long lastUpdateTime = System.currentTimeMillis();
			// The fileSize == 0 condition lets an empty file make exactly one request, after which
			// the break below ends the loop.
			while (startByte < fileSize || fileSize == 0) {
				DownloadResponse response = conn.getFtpFileContent(fileInfo.getPath(), useResumableDownload ? getRangeString(startByte) : null);
				Map<String, Object> jsonResponse = response.getJsonResponse();
				// A JSON body in place of content ends this file without marking it complete; an
				// error is logged only when the status is not SUCCESS.
				if (null != jsonResponse) {
					String responseStatus = (String) jsonResponse.get("responseStatus");
					if (!"SUCCESS".equals(responseStatus)) {
						logMessage(errorMessagePrefix + FSACommandProcessor.getErrorMessageFromResponse(jsonResponse));
					}
					return;
				}
				try {
					// The local file is opened once, when the first chunk arrives, so a failing
					// first request leaves any existing file untouched.
					if (null == fileOutputStream) {
						fileOutputStream = getFileOutputStreamForFile(localDownloadPath, newDownload);
						if (newDownload) {
							downloadProgress.updateDownloadProgress(hashCode, false);
						}
					}
				} catch (Exception e) {
					String errorMessage = String.format("Local file [%s] cannot be opened or cannot be written to.", localDownloadPath);
					LOGGER.error(errorMessage, e);
					logMessage(errorMessagePrefix + errorMessage);
					return;
				}

				copyContentToFile(response.getInputStream(), fileOutputStream);

				// Example: with 10 MB chunks, a 25 MB file advances through 0, 10 and 20, then
				// would reach 30, which is clamped to 25 to end the loop. A non-ranged download
				// adds the whole size and ends after one request.
				startByte += useResumableDownload ? chunkSizeInBytes : fileSize;
				// adjust in case the last chunk size is less than chunkSizeInBytes
				if (startByte > fileSize) {
					startByte = fileSize;
				}
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastUpdateTime > PROGRESS_UPDATE_INTERVAL) {
					logMessage(downloadMessagePrefix + "- Downloaded " + Util.byteToMegabyte(startByte) + "MB of " + Util.byteToMegabyte(fileSize) + "MB");
					lastUpdateTime = currentTime;
				}

				if (fileSize == 0) {
					break;
				}
			}

			downloadProgress.updateDownloadProgress(hashCode, true);
			logMessage(downloadMessagePrefix + "downloaded");
		} catch (VDLException e) {
			LOGGER.warn(e.getMessage(), e);
			logMessage(errorMessagePrefix + e.getMessage());
		} catch (Exception e) {
			String errorMessage = VDLError.UNEXPECTED_ERROR.getErrorMessage();
			LOGGER.error(errorMessage, e);
			logMessage(errorMessagePrefix + errorMessage);
		} finally {
			IOUtils.closeQuietly(fileOutputStream);
		}
	}

	/**
	 * The parameter decides whether an existing regular file blocks the download, unless overwrite
	 * is set. A directory at the target path always blocks it.
	 */
	boolean validateLocalDownloadLocation(final boolean newDownload) {
		String localDownloadPath = fileInfo.getDownloadTargetPath(downloadPath);
		File localFile = new File(localDownloadPath);
		if (localFile.exists() && localFile.isFile() && newDownload && !overwrite) {
			logMessage("[" + fileInfo.getParentItem() + "]: The specified item [" + fileInfo.getPath() + "] already exists at destination.");
			return false;
		} else if (localFile.exists() && localFile.isDirectory()) {
			logMessage("[" + fileInfo.getParentItem() + "]: Failed to create local file [" + localDownloadPath + "]. A directory exists with the same name.");
			return false;
		}

		return true;
	}

	/**
	 * The end byte is inclusive, so a start of 0 with a chunk of 1048576 bytes gives
	 * "bytes=0-1048575".
	 */
	private String getRangeString(Long startByte) {
		return "bytes=" + startByte + "-" + (startByte + chunkSizeInBytes - 1);
	}

	/**
	 * Writing starts at the channel's current size, which is the end of the file, and the count of
	 * Long.MAX_VALUE lets it copy as much as the stream supplies.
	 */
	void copyContentToFile(InputStream is, FileOutputStream fos) throws Exception {
		ReadableByteChannel readableByteChannel = Channels.newChannel(is);
		fos.getChannel().transferFrom(readableByteChannel, fos.getChannel().size(), Long.MAX_VALUE);
	}

	Long getStartingByteToDownload(String localDownloadPath) {
		try {
			File localFile = new File(localDownloadPath);
			// File.length returns 0 for a missing file, so if the partial file was deleted the
			// download starts over from byte 0.
			return localFile.length();
		}
		catch (Exception e) {
			LOGGER.warn(String.format("Local file %s failed to be opened/read.", localDownloadPath), e);
			return 0L;
		}
	}

	FileOutputStream getFileOutputStreamForFile(String localDownloadPath, final boolean newDownload) throws Exception {
		if (newDownload) {
			// Opening without append truncates an existing file to zero bytes before the appending
			// stream is returned.
			new FileOutputStream(localDownloadPath).close();
		}
		return new FileOutputStream(localDownloadPath, true);
	}

	void logMessage(String message) {
		commandOutputLogger.logMessage(message);
	}

	@Override
	public void run() {
		downloadFile();
	}
}
