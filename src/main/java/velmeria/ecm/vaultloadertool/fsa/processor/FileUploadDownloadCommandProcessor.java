package velmeria.ecm.vaultloadertool.fsa.processor;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

/**
 * process and validateCommandParameter do nothing here; this class supplies the upload and
 * download comparison helpers.
 */
public class FileUploadDownloadCommandProcessor extends FSACommandProcessor {

    protected static final String FOLDER_KEY = "folder";
    protected static final String FILE_KEY = "file";
    protected static final String LOCAL_FILE_KEY = "local_file";
    protected static final String SKIP_FILE_KEY = "skipFiles";
    protected static final String NON_EXIST_FILE_KEY = "nonExistFiles";
    protected static final String EMPTY_FILE_KEY = "emptyFiles";

    protected static final String VMC_FLAG_FSA_MAX_UPLOAD_SIZE = "fsa_max_upload_size";
    protected static final String VMC_FLAG_UPLOAD_PART_SIZE = "fsa_multipart_max_upload_part_size";

    protected static final String INVALID_CONCURRENT_OPTION_MESSAGE = "Number of concurrent process must be between 1 and 10.";

    public FileUploadDownloadCommandProcessor(CommandLine commandLine, VaultConnection conn, FSACommandProcessor.SupportedAction action) {
        super(commandLine, conn, action);
    }

    @Override
    public void process() throws Exception {
    }

    /**
     * Reduces a path to a '/'-prefixed path relative to parent, using '/' separators, so local and
     * Vault paths can be compared as plain strings. For example, 'C:\dl\a\b.txt' with parent
     * 'C:\dl' gives '/a/b.txt'. A path not under parent comes back whole, with a '/' prefix.
     */
    protected static String getNormalizedLocalFilePath(String path, String parent) {
        // Use unix style separators between different systems
        path = path.replace('\\', '/');
        parent = parent.replace('\\', '/');

        // Make both path and parent either start with '/' or not

        if (!parent.startsWith("/") && path.startsWith("/")) {
            parent = "/" + parent;
        } else if (!path.startsWith("/") && parent.startsWith("/")) {
            path = "/" + path;
        }

        // A path equal to its parent keeps only its last segment with its slash, so '/x/y' against
        // '/x/y' gives '/y'.
        if (path.equals(parent))
            path = path.substring(path.lastIndexOf('/'));
        else if (path.startsWith(parent))
            path = path.substring(parent.length());

        if(!path.startsWith("/"))
            path = "/" + path;

        return path;
    }

    /**
     * according to user provided items to download, compare the remote files and
     * folders, to local download folder files and folders. Return all the files
     * and folders to be downloaded.
     *
     * @param items     user provided items to download.
     * @param downloadpath    the root directory, all files and folders will be downloaded to this folder.
     * @param overwrite overwrite the existing file
     * @param recursive include sub-folders
     * @return
     */
    protected Map<String, List<FileInfo>> getDiffFileDirMapForDownload(List<String> items, String downloadpath,
                                                                       boolean overwrite, boolean recursive) throws Exception {
        List<FileInfo> remoteFileFolderList = new ArrayList<FileInfo>();
        for (String item : items) {
            remoteFileFolderList.addAll(getRemoteFilesFoldersForDownload(item, recursive));
        }

        Collection<File> files = null;
        try {
            // The listing includes downloadpath itself. With a null directory filter, only the top
            // level is listed. Any failure is rethrown as a VDLException carrying only the
            // message.
            files = FileUtils.listFilesAndDirs(new File(downloadpath), TrueFileFilter.INSTANCE,
                    (recursive ? TrueFileFilter.INSTANCE : null));
        } catch (Exception e) {
            LOGGER.warn("Exception occurred during retrieving files from directory", e);
            throw new VDLException(e.getMessage());
        }

        Set<String> normalizedLocalFiles = new HashSet<String>();
        Set<String> normalizedLocalFolders = new HashSet<String>();
        for (File file : files) {
            if (file.isFile()) {
                normalizedLocalFiles.add(getNormalizedLocalFilePath(file.getPath(), downloadpath));
            } else {
                // downloadpath itself is left out so the root never counts as an existing folder.
                if (recursive && !arePathsEqual(downloadpath, file.getPath()))
                    // if non recursive, no need to check folder existence.
                    normalizedLocalFolders.add(getNormalizedLocalFilePath(file.getPath(), downloadpath));
            }
        }

        // Sets drop entries that overlapping items list twice, using the same path and parentItem.
        Set<FileInfo> remoteFileSet = new HashSet<FileInfo>();
        Set<FileInfo> remoteFolderSet = new HashSet<FileInfo>();
        Set<FileInfo> existingLocalFileSet = new HashSet<FileInfo>();
        // Remote entries are normalized against their own parentItem and local ones against
        // downloadpath, so both become paths relative to their root. A remote file already present
        // locally goes to LOCAL_FILE_KEY unless overwrite is set. Folders are queued only when
        // recursive and missing locally.
        for (FileInfo fileInfo : remoteFileFolderList) {
            if (fileInfo.getKind().equals("file")) {
                if (normalizedLocalFiles.contains(
                        getNormalizedLocalFilePath(fileInfo.getPath(), fileInfo.getParentItem())) && !overwrite) {
                    existingLocalFileSet.add(fileInfo);
                } else {
                    remoteFileSet.add(fileInfo);
                }
            } else {
                if (recursive && !normalizedLocalFolders
                        .contains(getNormalizedLocalFilePath(fileInfo.getPath(), fileInfo.getParentItem()))) {
                    // here need to download the folder.
                    remoteFolderSet.add(fileInfo);
                }
            }
        }

        Map<String, List<FileInfo>> retMap = new HashMap<String, List<FileInfo>>();
        retMap.put(FOLDER_KEY, new ArrayList<FileInfo>(remoteFolderSet));
        retMap.put(FILE_KEY, new ArrayList<FileInfo>(remoteFileSet));
        retMap.put(LOCAL_FILE_KEY, new ArrayList<FileInfo>(existingLocalFileSet));

        // sort the lists.
        Collections.sort(retMap.get(FOLDER_KEY));
        Collections.sort(retMap.get(FILE_KEY));
        Collections.sort(retMap.get(LOCAL_FILE_KEY));

        return retMap;
    }

    protected static boolean arePathsEqual(String path1, String path2) {
        return Paths.get(path1).equals(Paths.get(path2));
    }

    /**
     * gather the remote files and folders under folder remotePath for upload comparison.
     *
     * @param remotePath    target folder in Vault to which files/folders will be uploaded.
     * @param recursive     whether include sub-folders or not
     * @param remoteFileMap filled with remote file path to file info
     * @param remoteDirSet  filled with remote folder paths, only when recursive
     */
    protected void populateRemoteFilesFoldersForUpload(String remotePath,
                                                       boolean recursive,
                                                       Map<String, FileInfo> remoteFileMap,
                                                       Set<String> remoteDirSet) throws Exception {
        List<FileInfo> remoteLsList = LSCommandProcessor.lsOnFolder(conn, getItemValueOnLsAPI(remotePath), recursive);
        for (FileInfo file : remoteLsList) {
            if (FILE_KEY.equals(file.getKind())) {
                remoteFileMap.put(file.getPath(), file);
            } else {
                if (recursive) {
                    // only care about folder path when recursive is true.
                    remoteDirSet.add(file.getPath());
                }
            }
        }
    }

    /**
     * gather the remote files and folders under folder remotePath
     *
     * @param remotePath vault folder from which to gather files & folders
     * @param recursive  whether include sub-folders or not
     * @return list of files and folders
     */
    protected List<FileInfo> getRemoteFilesFoldersForDownload(String remotePath, boolean recursive) throws Exception {
        List<FileInfo> remoteLsList = LSCommandProcessor.lsOnFolder(conn, getItemValueOnLsAPI(remotePath), recursive);

        List<FileInfo> fileFolderList = new ArrayList<FileInfo>();
        for (FileInfo file : remoteLsList) {
            // Overwrites whatever parentItem the listing set with the requested item.
            // getDownloadTargetPath and the comparison above depend on it.
            file.setParentItem(remotePath);
            fileFolderList.add(file);
        }

        return fileFolderList;
    }


    /**
     * Every local lookup in getDiffFileDirMapForUpload goes through this method.
     */
    protected File getFile(String item) {
        return new File(item);
    }

    /**
     * according to user provided items to upload, compare the local files/folders,
     * to vault files and folders. Return the files and folders to be uploaded.
     *
     * @param items     user provided files and folders to upload.
     * @param parent    target folder in Vault to which files/folders will be
     *                  uploaded.
     * @param overwrite overwrite the existing file
     * @param recursive include sub-folders
     * @return Map of category key to the list of files/folders in that category
     */
    protected Map<String, List<FileInfo>> getDiffFileDirMapForUpload(List<String> items, String parent, boolean overwrite,
                                                                     boolean recursive) throws Exception {

        // All five lists are in the map from the start, so callers get empty lists rather than
        // missing keys.
        Map<String, List<FileInfo>> retMap = new HashMap<String, List<FileInfo>>();
        List<FileInfo> diffFileList = new ArrayList<FileInfo>();
        List<FileInfo> diffDirList = new ArrayList<FileInfo>();
        List<FileInfo> skipFileList = new ArrayList<FileInfo>();
        List<FileInfo> nonExistFileList = new ArrayList<FileInfo>();
        List<FileInfo> emptyFileList = new ArrayList<>();

        retMap.put(FILE_KEY, diffFileList);
        retMap.put(FOLDER_KEY, diffDirList);
        retMap.put(SKIP_FILE_KEY, skipFileList);
        retMap.put(NON_EXIST_FILE_KEY, nonExistFileList);
        retMap.put(EMPTY_FILE_KEY, emptyFileList);

        Map<String, FileInfo> remoteFileMap = new HashMap<String, FileInfo>();
        Set<String> remoteDirSet = new HashSet<String>();

        // Vault is listed once under parent, and every local item is checked against that single
        // listing.
        populateRemoteFilesFoldersForUpload(parent, recursive, remoteFileMap, remoteDirSet);

        for (String item : items) {

            File localFile = getFile(item);

            if (localFile.exists()) {
                if (localFile.isFile()) {

                    // The item itself is the parentItem, so a single file uploads as parent plus
                    // its name.
                    FileInfo fileInfo = new FileInfo(localFile.getPath(), null, FILE_KEY, localFile.getName(), null, item);

                    // Zero-length files are reported as empty before the Vault lookup, whatever
                    // overwrite is set to.
                    if(localFile.length() == 0) {
                        emptyFileList.add(fileInfo);
                    } else if (shouldAddFileInItem(localFile, parent, remoteFileMap, overwrite)) {
                        diffFileList.add(fileInfo);
                    } else {
                        skipFileList.add(fileInfo);
                    }
                } else {

                    // The item folder is the root stripped from remote paths. Its contents go
                    // directly under parent, and no folder named after the item is created.
                    String topFolderPath = localFile.getPath();

                    Collection<File> files = null;
                    try {
                        files = FileUtils.listFilesAndDirs(localFile,TrueFileFilter.INSTANCE,
                                (recursive ? TrueFileFilter.INSTANCE : null));
                    } catch (Exception e) {
                        LOGGER.warn("Exception occurred during retrieving files from directory", e);
                        throw new VDLException(e.getMessage());
                    }

                    for (File file : files) {
                        if (file.isFile()) {

                            FileInfo fileInfo = new FileInfo(file.getPath(), null, FILE_KEY, file.getName(), null, item);

                            if(file.length() == 0){
                                emptyFileList.add(fileInfo);
                            }
                            else if (shouldAddFileInFolder(file, topFolderPath, parent, remoteFileMap, overwrite)) {
                                diffFileList.add(fileInfo);
                            } else {
                                skipFileList.add(fileInfo);
                            }
                        } else {
                            // folders are only collected when recursive, excluding the top folder itself
                            if (recursive && !arePathsEqual(topFolderPath, file.getPath())) {
                                String convertedRemoteFolderPath = convertLocalFolderPathToRemotePath(topFolderPath,
                                        file.getPath(), parent);

                                // A folder is queued only when its converted Vault path is absent
                                // from the listing.
                                if (!remoteDirSet.contains(convertedRemoteFolderPath))
                                    diffDirList.add(new FileInfo(file.getPath(), null, FOLDER_KEY, file.getName(), null, item));
                            }
                        }
                    }
                }
            } else {
                // file not exist in local file system
                FileInfo fileInfo = new FileInfo(item, null, null, null, null);
                nonExistFileList.add(fileInfo);
            }

        }
        // Only folders are sorted, so parents precede children. File lists keep the listing order.
        Collections.sort(diffDirList);

        return retMap;
    }

    /**
     * For upload, check whether the file exist in vault, if not exist, always
     * add, if exist, check the overwrite flag.
     *
     * @param localFile     local files prospectively to upload
     * @param parent        target folder in Vault to which files/folders will be
     *                      uploaded.
     * @param remoteFileMap files in Vault
     * @param overwrite     whether to overwrite
     * @return true is file should be added, false otherwise
     */
    protected static boolean shouldAddFileInItem(File localFile, String parent, Map<String, FileInfo> remoteFileMap,
                                                 boolean overwrite) {
        String convertedRemoteFilePath = convertLocalFilePathToRemotePath(localFile.getName(), parent);
        return shouldAddFile(convertedRemoteFilePath, remoteFileMap, overwrite);
    }

    /**
     * For upload, check whether the file exist in vault, if not exist, always
     * add, if exist, check the overwrite flag.
     *
     * @param localFile     local files prospectively to upload
     * @param topFolderPath First level sub folder of Parent
     * @param parent        target folder in Vault to which files/folders will be
     *                      uploaded.
     * @param remoteFileMap files in Vault
     * @param overwrite     whether to overwrite
     * @return true is file should be added, false otherwise
     */
    protected static boolean shouldAddFileInFolder(File localFile, String topFolderPath, String parent,
                                                   Map<String, FileInfo> remoteFileMap, boolean overwrite) {
        String convertedRemoteFilePath = convertLocalFolderPathToRemotePath(topFolderPath, localFile.getPath(),
                parent);
        return shouldAddFile(convertedRemoteFilePath, remoteFileMap, overwrite);
    }

    protected static boolean shouldAddFile(String convertedRemoteFilePath,
                                           Map<String, FileInfo> remoteFileMap, boolean overwrite) {
        // overwrite matters only when the converted path already exists in Vault.
        if (!remoteFileMap.keySet().contains(convertedRemoteFilePath))
            // if not exist in Vault
            return true;
        else if (overwrite)
            // both exist in Vault and local, if allow overwrite, return true
            return true;

        return false;
    }

    /**
     * if item is '/', then user wants to list all files/folders at the root folder,
     * however, REST API LS does not accept "/" or empty string, by passing item as
     * null, the root folder is listed.
     *
     * @param parent
     * @return
     */
    protected static String getItemValueOnLsAPI(String parent) {
        String item = parent;
        // Compared after trim, so ' / ' also means root. A null parent stays null.
        if (parent != null && ("/".equals(parent.trim()) || "\\".equals(parent.trim())))
            item = null;
        return item;
    }

    /**
     * get the vault path to which local folder should be uploaded. For example
     * topFolderPath = c:\temp\Toplevel\level2\ folderPath =
     * c:\temp\Toplevel\level2\sub\level3 parent = \Renditions The file should be
     * uploaded to \Renditions\sub\level3
     *
     * @param topFolderPath
     * @param folderPath
     * @param parent
     * @return
     */
    protected static String convertLocalFolderPathToRemotePath(String topFolderPath, String folderPath, String parent) {
        // folderPath must lie under topFolderPath. The top folder and one separator are cut off.
        // For example, top 'C:\t\top' and folder 'C:\t\top\sub\x' give 'sub\x', which becomes
        // '/Renditions/sub/x' with parent '/Renditions'.
        String foldPathWithoutTopFolder = folderPath
                .substring(Util.isPathEndingWithSlash(topFolderPath) ? topFolderPath.length() : topFolderPath.length() + 1);

        // Only the relative part is converted to '/'; parent is used as given.
        foldPathWithoutTopFolder = foldPathWithoutTopFolder.replace('\\', '/');

        return convertLocalFilePathToRemotePath(foldPathWithoutTopFolder, parent);
    }

    /**
     * get the vault path to which local file should be uploaded. For example
     * localFileName = abc.txt parent = /Renditions The file should be uploaded to
     * /Renditions/abc.txt
     *
     * @param localFileName
     * @param parent
     * @return
     */
    protected static String convertLocalFilePathToRemotePath(String localFileName, String parent) {

        // A null, '/' or '\' parent means the Vault root, giving '/abc.txt'. A parent that already
        // ends with '/' gets no second slash.
        if (parent == null || "/".equals(parent.trim()) || "\\".equals(parent.trim())) {
            return "/" + localFileName;
        } else {
            if (parent.endsWith("/")) {
                return parent + localFileName;
            } else {
                return parent + "/" + localFileName;
            }
        }
    }

    @Override
    public void validateCommandParameter() throws VDLException {
    }

    /**
     * Expects a 'values' object holding a string 'value'. A missing 'values' throws
     * NullPointerException, and a missing 'value' returns null.
     */
    protected String getVMCFlagValue(String vmcFlagName) throws Exception {
        Map<String, Object> result = conn.getVMCFlag(vmcFlagName);

        JSONObject values = (JSONObject) result.get("values");

        return (String) values.get("value");
    }
}
