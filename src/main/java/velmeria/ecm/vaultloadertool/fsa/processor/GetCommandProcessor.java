/*
 * Runs the download command: it validates the arguments, picks or creates a local target folder,
 * asks the base class for a map of remote files, folders and already-present local files, then
 * hands every file to a pool of FileDownloader tasks and waits for them. Messages for the user go
 * through one OutputLogger that all tasks share, and progress is tracked by a DownloadProgress
 * built from an id derived from the arguments. process() has to be called after construction, and
 * it runs validation itself first.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

public class GetCommandProcessor extends FileUploadDownloadCommandProcessor {

	private static final Logger LOGGER = Logger.getLogger(GetCommandProcessor.class);

	private static final String INVALID_DOWNLOADPATH_MESSAGE = "[%s]: The specified [-downloadpath] is not a valid directory.";
	private static final String DEFAULT_DOWNLOAD_FOLDER = "filedownloads";
	/**
	 * Hash of the raw argument array, so two runs with equal arguments in the same order get the
	 * same id; it keys the DownloadProgress and is passed to every download task.
	 */
	private final long SESSION_ID;

	public GetCommandProcessor(CommandLine commandLine, VaultConnection conn,
			String[] args) {
		super(commandLine, conn, SupportedAction.GET);
		SESSION_ID = Arrays.hashCode(args);
	}

	@Override
	public void validateCommandParameter() throws VDLException {
		@SuppressWarnings("unchecked")
		List<String> items = (List<String>) this.commandParams.get("item");
		if (null == items || items.size() == 0) {
			throw new VDLException(VDLError.MISSING_PARAMETER,
					String.format("Missing required argument [%s]", "item"));
		}

		String concurrentString = (String) this.commandParams.get("concurrent");
		if (null != concurrentString) {
			// This catch also catches the range VDLException thrown just below, so a non-number
			// and an out-of-range count both end in the same INVALID_PARAMETER message, e.g. "abc"
			// and "11" alike.
			try {
				int concurrent = Integer.parseInt((String) this.commandParams
						.get("concurrent"));

				if (concurrent < 1 || concurrent > 10) {
					throw new VDLException(VDLError.INVALID_PARAMETER,
							"Number of concurrent process must be between 1 and 10.");
				}
			} catch (Exception e) {
				LOGGER.warn("Number of concurrent process must be between 1 and 10.", e);
				throw new VDLException(VDLError.INVALID_PARAMETER,
						"Number of concurrent process must be between 1 and 10.");
			}
		}

		String downloadPath = (String) this.commandParams.get("downloadpath");
		if (null != downloadPath) {
			// The path has to exist already; unlike the default folder, a user-given path is never
			// created here.
			if (!directoryExists(downloadPath)) {
				throw new VDLException(
						VDLError.INVALID_PARAMETER,
						String.format(INVALID_DOWNLOADPATH_MESSAGE, downloadPath));
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
    boolean directoryExists(String path) {
		File localDir = new File(path);
		return localDir.exists() && localDir.isDirectory();
	}

	@Override
    public void process() throws Exception {
		validateCommandParameter();

		// "output" takes precedence; "outputOverwrite" serves as the file name only when "output"
		// has no value, and its presence alone decides whether an existing file is replaced.
		String outputFileName = (String) commandParams.get("output");
		if (!Util.hasValue(outputFileName)) {
			outputFileName = (String) commandParams.get("outputOverwrite");
		}
		File outputFile = null;
		if (Util.hasValue(outputFileName)) {
			outputFile = Util.getOutputFile(outputFileName,
					Util.hasValue((String) commandParams.get("outputOverwrite")));
		}
		OutputLogger outputLogger = new OutputLogger(outputFile);

		@SuppressWarnings("unchecked")
		List<String> items = (List<String>) commandParams.get("item");
		boolean overwrite = Boolean.TRUE.equals(commandParams.get("overwrite"));

		String downloadPath = (String) commandParams.get("downloadpath");
		// The default folder is relative to the working directory. If it can't be made, or a file
		// already has its name, the reason is logged and the command stops without downloading.
		if (null == downloadPath) {
			if (!createSingleDirectory(DEFAULT_DOWNLOAD_FOLDER, outputLogger)) {
				return;
			}
			File downloadFolder = new File(DEFAULT_DOWNLOAD_FOLDER);
			downloadPath = downloadFolder.getAbsolutePath();
		} else {
			downloadPath = getFullPath(downloadPath);
		}
		boolean recursive = Boolean.TRUE.equals(commandParams.get("recursive"));
		int concurrent = 1;
		try{
			// With no "concurrent" option, parseInt(null) throws NumberFormatException and the
			// count stays 1; a given value has already passed the 1 to 10 check.
			concurrent = Integer.parseInt((String) commandParams.get("concurrent"));
		}catch(Exception ignored){
		}
		
		// Both limits come from server flags as text; a non-numeric flag makes parseInt throw out
		// of process().
		int maxSynchronousUploadSize = (Integer.parseInt(getVMCFlagValue("fsa_max_upload_size")));
		int uploadPartSize = (Integer.parseInt(getVMCFlagValue("fsa_multipart_max_upload_part_size")));


		Map<String, List<FileInfo>> downloadMap = null;
		// A failure while building the map is logged and shown to the user, and the command then
		// ends normally instead of throwing.
		try {
			downloadMap = getDiffFileDirMapForDownload(items, downloadPath, overwrite,
					recursive);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			outputLogger.logMessage(e.getMessage());
			return;
		}

		List<FileInfo> filesToDownload = downloadMap.get("file");
		// Folders are made before any download starts, so every file's parent directory is in
		// place when the tasks write to it.
		if(downloadMap.containsKey("folder")){
			createDirectories(downloadMap.get("folder"), filesToDownload, downloadPath, outputLogger);
		}
		
		FileDownloader.DownloadProgress downloadProgress = getDownloadProgressFromSession(SESSION_ID);

		if (downloadMap.containsKey("local_file")) {
			handleLocalFiles(downloadProgress, filesToDownload, downloadMap.get("local_file"), outputLogger);
		}
		
		executeDownload(filesToDownload, concurrent, downloadPath, outputLogger, downloadProgress, SESSION_ID,maxSynchronousUploadSize, uploadPartSize, overwrite);
	}

	@SuppressWarnings("WeakerAccess")
    String getFullPath(String path) throws Exception {
		return new File(path).getCanonicalPath();
	}

	@SuppressWarnings("WeakerAccess")
    FileDownloader.DownloadProgress getDownloadProgressFromSession(long sessionId) {
		return new FileDownloader.DownloadProgress(sessionId);
	}

    @SuppressWarnings("WeakerAccess")
    void handleLocalFiles(FileDownloader.DownloadProgress downloadProgress,
                          List<FileInfo> filesToDownload, List<FileInfo> localFiles,
                          OutputLogger outputLogger) {
		JSONObject fileMap = downloadProgress.getFiles();
		for (Iterator<FileInfo> iterator = localFiles.iterator(); iterator.hasNext();) {
			FileInfo localFile = iterator.next();
			if (fileMap.containsKey(String.valueOf(localFile.hashCode()))) {
				filesToDownload.add(localFile);
				iterator.remove();
			}
		}	
		for(FileInfo localFile : localFiles){ // Log local files that already exists
			outputLogger.logMessage("[" + localFile.getParentItem() + "]: The specified item [" + localFile.getPath() + "] already exists at destination.");
		}
	}

	@SuppressWarnings("WeakerAccess")
    void createDirectories(List<FileInfo> directories,
                           List<FileInfo> filesToDownload, String downloadPath, OutputLogger outputLogger) {
		Set<String> processedLocalDirs = new HashSet<String>();
		String localDir;
		for(FileInfo directory : directories){
			localDir = directory.getDownloadTargetPath(downloadPath);
			processedLocalDirs.add(localDir);
			createSingleDirectory(localDir,outputLogger);
		}
		
		String localFilePath;
		String folderContainingFile;
		for(FileInfo file: filesToDownload){
			localFilePath = file.getDownloadTargetPath(downloadPath);
			// Backslashes count as separators when looking for the parent; e.g. target
			// "/dl/a/b.txt" gives "/dl/a", while "/dl/x.txt" gives "/dl", which equals the root
			// and is skipped.
			folderContainingFile = localFilePath.substring(0, localFilePath.replace("\\", "/").lastIndexOf('/'));
			if(Util.hasValue(folderContainingFile) && !downloadPath.equals(folderContainingFile) && !processedLocalDirs.contains(folderContainingFile)){
				processedLocalDirs.add(folderContainingFile);
				createSingleDirectory(folderContainingFile, outputLogger);
			}
		}
	}

	@SuppressWarnings("WeakerAccess")
    boolean createSingleDirectory(String localDir, OutputLogger outputLogger){
		File dir = new File(localDir);
		boolean success = true;
		if(!dir.exists()){
			try {
				success = dir.mkdirs();
			} catch (Exception e) {
				LOGGER.error("Failed to create local directory [" + localDir + "].", e);
				success = false;
			}
			if(!success){
				outputLogger.logMessage("Failed to create local directory [" + localDir+ "].");
			}
		}else if(dir.isFile()){
			success = false;
			outputLogger.logMessage("Failed to create local directory [" + localDir + "]. A file exists with the same name.");
		}
		
		return success;
	}
	
	@SuppressWarnings("WeakerAccess")
    void executeDownload(List<FileInfo> files, int concurrent,
	                     String downloadPath, OutputLogger outputLogger,
	        FileDownloader.DownloadProgress downloadProgress, long sessionId,
	        int maxSynchronousUploadSize, int uploadPartSize, boolean overwrite) {
		
		ExecutorService executorService =
                Executors.newFixedThreadPool(concurrent);

		for (FileInfo file : files) {
			executorService.execute(new FileDownloader(conn, file, downloadPath,
					outputLogger, downloadProgress, sessionId, maxSynchronousUploadSize, uploadPartSize, overwrite));
		}

		executorService.shutdown();
		try
		{
			// shutdown() stops new tasks but lets queued ones run, and the long wait makes this in
			// effect wait until all are done; on interrupt the pending tasks are cancelled and the
			// thread's interrupt flag is set again.
			executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			LOGGER.warn("Interrupted while waiting for termination after executorService.shutdown()", e);
			executorService.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}
}
