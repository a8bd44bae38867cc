/*
 * Uploads local files and folders under a remote parent folder. Arguments are checked first, then
 * the parent is confirmed to be a remote folder, and getDiffFileDirMapForUpload sorts the items
 * into skipped, missing, empty, folder and file lists. Folders are created in list order, and a
 * failed folder stops any later folder or file beneath it from being attempted. Files then go to a
 * fixed pool of FileUploader tasks, each reusing a matching remote upload session if one exists.
 * One OutputLogger, writing to the console or an output file, collects every message and is closed
 * when processing ends.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class PutCommandProcessor extends FileUploadDownloadCommandProcessor {
	private List<String> items;
	private String parent;
	/**
	 * Pool size for uploads; defaults to 1 and is kept within 1..10 by validateCommandParameter.
	 */
	private int concurrent = 1;
	private boolean recursive = false;
	private boolean overwrite = false;
	
	
	protected static final String FILE_EXISTS_MESSAGE = "[%s]: The specified item [%s] already exists at destination.";
	protected static final String PARENT_NOT_FOUND_MESSAGE = "[%s]: The parent folder [%s] cannot be found.";
	protected static final String ITEM_NOT_FOUND_MESSAGE = "[%s]: The specified item [%s] cannot be found.";
	protected static final String FOLDER_CREATION_FAILURE_MESSAGE = "[%s]: Cannot create directory on destination. No files will be uploaded under this folder.";
	protected static final String EMPTY_FILE_MESSAGE = "[%s]: Empty file cannot be uploaded.";
	protected static final String FOLDER_CREATION_PROGRESS_MESSAGE_TO_CONSOLE = "\rCreating folder structure... [%d%%] completed.";
	protected static final String FOLDER_CREATION_PROGRESS_MESSAGE_TO_FILE = "Creating folder structure... [%d%%] completed.";
	
	
	public PutCommandProcessor(CommandLine commandLine, VaultConnection conn) {
		super(commandLine, conn, FSACommandProcessor.SupportedAction.PUT);
	}

	@Override
	public void validateCommandParameter() throws VDLException {
		// Positional arguments are the local paths to upload; a null or empty list is rejected
		// before anything else.
		this.items = (List<String>) this.commandParams.get("item");
		if (this.items == null || this.items.size() == 0) {
			throw new VDLException(VDLError.MISSING_PARAMETER, String.format("Missing required argument [%s]", "item"));
		}
		
		this.parent = (String) this.commandParams.get("parent");
		if (!Util.hasValue(this.parent)) {
			throw new VDLException(VDLError.MISSING_PARAMETER, String.format("Missing required parameter [%s]", "-parent"));
		}
		
		// Parsed only when supplied; "0", "11" and "abc" all fail with the same range message.
		String concurrentInString = (String) this.commandParams.get("concurrent");
		if (Util.hasValue(concurrentInString)) {
			try {
				this.concurrent = Integer.parseInt(concurrentInString);
			} catch (NumberFormatException e) {
				LOGGER.warn("Unable to parse to int " + concurrentInString, e);
				throw new VDLException("Number of concurrent process must be between 1 and 10.");
			}
			if (this.concurrent < 1 || this.concurrent > 10) {
				throw new VDLException("Number of concurrent process must be between 1 and 10.");
			}
		}
		
		// The remote check runs only after every local argument check has passed.
		validateParentExistOnRemote(this.parent);
	}
	
	
	/**
	 * Lists the parent with conn.ls; a first error of type MALFORMED_URL is reported as a missing
	 * parent, and any other failure uses the server's own message.
	 */
	protected void validateParentExistOnRemote(String parent) throws VDLException {
		Map<String, Object> lsResult = null;
		try {
			lsResult = conn.ls(parent, false, 2);
		} catch (Exception e) {
			LOGGER.warn("Failed ls on [" + parent + "]", e);
			throw new VDLException("Failed ls on [" + parent + "]: " + e.getMessage());
		}
		
		if (!"SUCCESS".equals(lsResult.get("responseStatus"))) {
			JSONArray errors = (JSONArray) lsResult.get("errors");
			if (errors != null && !errors.isEmpty()) {
				if ("MALFORMED_URL".equals(((JSONObject)errors.get(0)).get("type"))) {
					throw new VDLException(String.format(PARENT_NOT_FOUND_MESSAGE, parent, parent));
				}
			}
			throw new VDLException(getErrorMessageFromResponse(lsResult));
		}
		
		JSONArray data = (JSONArray)lsResult.get("data");
		// A listing of a file returns that file itself: for parent "/u/a.txt", a single entry of
		// kind "file" with path "/u/a.txt" means the parent is not a folder. A folder holding one
		// file lists a different path, so it passes.
		if (data != null && data.size() == 1 && "file".equals(((JSONObject)data.get(0)).get("kind")) && parent.equals(((JSONObject)data.get(0)).get("path"))) {
			throw new VDLException(String.format(PARENT_NOT_FOUND_MESSAGE, parent, parent));
		}
	}
	
	
	@Override
	public void process() throws Exception {
		validateCommandParameter();
		
		// Only a Boolean TRUE sets a flag; an absent option leaves it false.
		this.overwrite = Boolean.TRUE.equals(commandParams.get("overwrite"));
		this.recursive = Boolean.TRUE.equals(commandParams.get("recursive"));

		File outputFile = getOutputFile();	
		OutputLogger outputLogger = new OutputLogger(outputFile);
		
		try {
			// The lists for skipFiles, nonExistFiles, emptyFiles and file are iterated without
			// null checks; only the folder list is checked for null.
			Map<String, List<FileInfo>> uploadMap = getDiffFileDirMapForUpload(this.items, this.parent, this.overwrite, this.recursive);
			
			//Log skipped files
			List<FileInfo> fileList = uploadMap.get("skipFiles");
			for (FileInfo fileInfo : fileList) {
				outputLogger.logMessage(String.format(FILE_EXISTS_MESSAGE, fileInfo.getPath(), fileInfo.getUploadTargetPath(this.parent)));
			}
			
			//Log non exist files
			fileList = uploadMap.get("nonExistFiles");
			for (FileInfo fileInfo : fileList) {
				outputLogger.logMessage(String.format(ITEM_NOT_FOUND_MESSAGE, fileInfo.getPath(), fileInfo.getPath()));
			}
			
			//Log empty files
			fileList = uploadMap.get("emptyFiles");
			for (FileInfo fileInfo : fileList) {
				outputLogger.logMessage(String.format(EMPTY_FILE_MESSAGE, fileInfo.getPath()));
			}			
			
			//Create folders on remote and track folders failed on creation
			List<FileInfo> foldersToCreate = uploadMap.get("folder");
			Set<String> remoteFoldersFailedInCreation = new HashSet<String>();
			if (foldersToCreate != null && !foldersToCreate.isEmpty()) {
				int folderIterated = 1;
				// For file output, the current file contents are read once. Each step appends a
				// progress line, rewrites the whole file and then drops that line from memory, so
				// the file holds only the latest percentage.
				List<String> outputFileContent = (outputFile == null) ? null : new ArrayList<String>(Files.readAllLines(outputFile.toPath(), StandardCharsets.UTF_8));
				for (FileInfo folder : foldersToCreate) {
					String remoteFolderPath = convertLocalFolderPathToRemotePath(folder.getParentItem(), folder.getPath(), this.parent);
					// Anything under a folder that already failed is not attempted.
					if (!containedInFoldersFailedInCreation(remoteFolderPath, remoteFoldersFailedInCreation)) {
						// The folder is created only if no failed folder in the set is this path
						// or one of its ancestors.
						Map<String, Object> mkDirResult = this.conn.mkdir(remoteFolderPath);
						if (!"SUCCESS".equals(mkDirResult.get("responseStatus"))) {
							// Recording the failed path makes containedInFoldersFailedInCreation
							// skip every later folder and file beneath it.
							remoteFoldersFailedInCreation.add(remoteFolderPath);
							LOGGER.warn("Failed in mkDir command: " + getErrorMessageFromResponse(mkDirResult));
						}
					}
					if (outputFile == null) {
						// Integer percentage: the 3rd of 7 folders gives 300 / 7 = 42%. The
						// leading carriage return redraws the same console line.
						outputLogger.logMessage(String.format(FOLDER_CREATION_PROGRESS_MESSAGE_TO_CONSOLE, (folderIterated * 100 / foldersToCreate.size())), false);
					}
					else {
						outputFileContent.add(String.format(FOLDER_CREATION_PROGRESS_MESSAGE_TO_FILE, (folderIterated * 100 / foldersToCreate.size())));
						Files.write(outputFile.toPath(), outputFileContent, StandardCharsets.UTF_8);
						outputFileContent.remove(outputFileContent.size() - 1);
					}
					++folderIterated;
				}
				if (outputFile == null) {
					// Ends the redrawn progress line so later messages start on a new line.
					outputLogger.logMessage(System.getProperty("line.separator"), false);
				}
				else {
					outputLogger.logMessage(String.format(FOLDER_CREATION_PROGRESS_MESSAGE_TO_FILE, (100)));
				}
				// One failure message per failed folder, after progress output, in HashSet order.
				for (String failedFolder: remoteFoldersFailedInCreation) {
					outputLogger.logMessage(String.format(FOLDER_CREATION_FAILURE_MESSAGE, failedFolder));
				}
			}
			
			List<FileInfo> filesToUpload = uploadMap.get("file");
			if (!filesToUpload.isEmpty()) {
				// Existing upload sessions are fetched only when there is at least one file to
				// send.
				Map<String, UploadSessionInfo> uploadSessionMap = getUploadSessionMap();
				
				// Size limits come from server flags as strings; a non-numeric value throws
				// NumberFormatException and lands in the generic catch below.
				int maxSynchronousUploadSize = Integer.parseInt(getVMCFlagValue("fsa_max_upload_size"));
				int uploadPartSize = Integer.parseInt(getVMCFlagValue("fsa_multipart_max_upload_part_size"));
				
				ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(concurrent);
				for (FileInfo file : filesToUpload) {
					// A file given directly as an item (its path equals its parent item) goes
					// straight under parent by name. A file found inside a folder item is mapped
					// through the folder conversion relative to that item.
					String remotePath = arePathsEqual(file.getPath(), file.getParentItem()) ? convertLocalFilePathToRemotePath(file.getName(), this.parent) : convertLocalFolderPathToRemotePath(file.getParentItem(), file.getPath(), this.parent);
					
					// Files under a failed folder are never submitted and get no message of their
					// own.
					if (!containedInFoldersFailedInCreation(remotePath, remoteFoldersFailedInCreation)) {
						String uploadSessionId = null;
						Integer uploadedParts = null;
						
						// A session for the same remote path supplies the id and part count to
						// resume from. It is removed so that a second file mapping to that path
						// starts a fresh upload.
						UploadSessionInfo uploadSessionInfo = uploadSessionMap.get(remotePath);
						if (uploadSessionInfo != null) {
							uploadSessionId = uploadSessionInfo.getId();
							uploadedParts = uploadSessionInfo.getUploadedParts();
							uploadSessionMap.remove(remotePath);
						}
						
						executor.execute(new FileUploader(this.conn, file.getPath(), remotePath, this.overwrite, maxSynchronousUploadSize, uploadPartSize, uploadSessionId, uploadedParts, outputLogger));
					}
				}
				
				// No more tasks are accepted; the wait below blocks until every queued upload has
				// finished.
				executor.shutdown();
				try {
					executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupted while waiting for termination after executor.shutdown()", e);
					// On interrupt, running uploads are cancelled and the thread's interrupt flag
					// is restored.
					executor.shutdownNow();
					Thread.currentThread().interrupt();
				}
			}
		} catch (VDLException vdle) {
			// Errors are written to both the log and the output and not rethrown, so process
			// returns normally.
			LOGGER.warn(vdle.getMessage(), vdle);
			outputLogger.logMessage(vdle.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			outputLogger.logMessage(e.getMessage());
		} finally {
			// Runs on every path, so the output file is always closed.
			outputLogger.close();
		}
	}
	
	
	/**
	 * Returns true when remotePath is a failed folder or lies under one. An empty set always gives
	 * false.
	 */
	protected static boolean containedInFoldersFailedInCreation(String remotePath, Set<String> remoteFoldersFailedInCreation) {
		if (remoteFoldersFailedInCreation.isEmpty()) {
			return false;
		}
		
		boolean ret = false;
		for (String failedRemoteFolder : remoteFoldersFailedInCreation) {
			// The "/" suffix stops sibling prefixes from matching: failed "/a/b" matches
			// "/a/b/c.txt" but not "/a/bc".
			if (remotePath.equals(failedRemoteFolder) || remotePath.startsWith(failedRemoteFolder + "/")) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * output takes precedence over outputOverwrite, but overwriting is turned on whenever
	 * outputOverwrite has a value, even if output is also given. Null means console output.
	 */
	protected File getOutputFile() throws VDLException {
		String outputFileName = (String) commandParams.get("output");
		if (!Util.hasValue(outputFileName)) {
			outputFileName = (String) commandParams.get("outputOverwrite");
		}

		File outputFile = null;
		if (Util.hasValue(outputFileName)) {
			outputFile = Util.getOutputFile(outputFileName, Util.hasValue((String) commandParams.get("outputOverwrite")));	
		}
		return outputFile;
	}
	
	
	/**
	 * Maps remote path to resumable session. If two sessions share a path, the later one in the
	 * response wins. uploaded_parts arrives as a JSON Long and is narrowed to int.
	 */
	protected Map<String, UploadSessionInfo> getUploadSessionMap() throws Exception {
		Map<String, UploadSessionInfo> uploadSessionInfoMap = new HashMap<String, UploadSessionInfo>();
		
		Map<String, Object> getUploadSessionsResult = this.conn.getUploadSessions();
		if (!"SUCCESS".equals(getUploadSessionsResult.get("responseStatus"))) {
			throw new VDLException(getErrorMessageFromResponse(getUploadSessionsResult));
		}
		
		JSONArray data = (JSONArray) getUploadSessionsResult.get("data");
		if (data.size() > 0) {
			Object[] dataArray = data.toArray();
			for (int i = 0; i < data.size(); i++) {
				JSONObject session = (JSONObject) dataArray[i];
				String id = (String) session.get("id");
				String path = (String) session.get("path");
				int uploadedParts = ((Long)session.get("uploaded_parts")).intValue();
				uploadSessionInfoMap.put(path, new UploadSessionInfo(id, path, uploadedParts));
			}
		}
		
		return uploadSessionInfoMap;
	}
	
	
	/**
	 * One resumable remote upload session: its id, target path and count of parts already
	 * uploaded.
	 */
	class UploadSessionInfo {
		private String id;
		private String path;
		private int uploadedParts;
		
		public UploadSessionInfo(String id, String path, int uploadedParts) {
			this.id = id;
			this.path = path;
			this.uploadedParts = uploadedParts;
		}
		
		
		public String getId() {
			return this.id;
		}
		
		public void setId(String id) {
			this.id = id;
		}
		
		public String getPath() {
			return this.path;
		}
		
		public void setPath(String path) {
			this.path = path;
		}
		
		public int getUploadedParts() {
			return this.uploadedParts;
		}
		
		public void setUploadedParts(int uploadedParts) {
			this.uploadedParts = uploadedParts;
		}
	}
}
