package velmeria.ecm.vaultloadertool.fsa.processor;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import velmeria.ecm.vaultloadertool.util.Util;

/**
 * Equality and hash use path and parentItem, but ordering uses path alone. Two entries with the
 * same path under different items compare as 0 while not being equal.
 */
public class FileInfo implements Comparable<FileInfo> {

    public static final String PATH_KEY = "path";
    public static final String SIZE_KEY = "size";
    public static final String KIND_KEY = "kind";
    public static final String NAME_KEY = "name";
    public static final String MODIFIED_DATE_KEY = "modified_date";

    private static final Pattern leadingAndTrailingSpacePattern = Pattern.compile("(^\\s+)|(\\s+$)");

    private String path;
    private Long size;
    private String kind;
    private String name;
    private String modifiedDate;
    private String parentItem;

    /**
     * Different local file system use different separator. Class with no parents
     * parentItem equals path.
     *
     * @param path
     * @param size
     * @param kind
     * @param name
     * @param modifiedDate
     */
    public FileInfo(String path,
                    Long size,
                    String kind,
                    String name,
                    String modifiedDate) {
        this.path = path;
        this.size = size;
        this.kind = kind;
        this.name = name;
        this.modifiedDate = modifiedDate;
    }

    public FileInfo(String path,
                    Long size,
                    String kind,
                    String name,
                    String modifiedDate,
                    String parentItem) {

        this(path, size, kind, name, modifiedDate);

        this.parentItem = parentItem;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getParentItem() {
        return parentItem;
    }

    public void setParentItem(String parentItem) {
        this.parentItem = parentItem;
    }

    @Override
    public int compareTo(FileInfo f){
        // A null argument sorts after this entry, so nulls end up last.
        if (f == null) return -1;
        return this.getPath().compareTo(f.getPath());
    }

    /**
     * Return the download target path.
     * For example, item = '/level1/level2/level3' and downloadPath = 'c:\download'
     * For file, returns 'c:\\download\\level3'
     * For folder, returns 'c:\\download\\level3' and 'c:\\download\\level3\\level4'
     *
     */
    public String getDownloadTargetPath(String downloadPath) {

        String unsafePath;
        String downloadTargetPath;

        // A top-level entry maps to its name directly under downloadPath. An entry listed beneath
        // an item keeps its path relative to that item. For example, path '/a/b/c.txt' under
        // parentItem '/a' gives '/b/c.txt'.
        if (path.equals(parentItem))
            unsafePath = name;
        else
            unsafePath = FileUploadDownloadCommandProcessor.getNormalizedLocalFilePath(path, parentItem);

        // Paths.get throws InvalidPathException when a name is not valid for the local file
        // system. Only then is the %20 fallback used.
        try{
            String safePath = getSafePath(unsafePath);
            downloadTargetPath = Paths.get(downloadPath, safePath).toString();
        }catch (InvalidPathException e){
            // Fall back to substituting the leading and trailing spaces with %20
            String safePath = getSafePathReplacingTrailingAndLeadingSpaces(unsafePath);
            downloadTargetPath = Paths.get(downloadPath, safePath).toString();
        }
        return  downloadTargetPath;
    }

    /**
     * Splits on '/' only, so the argument must already use forward slashes. Empty segments from
     * leading or doubled slashes are dropped. Trailing dots are cut from every segment, so
     * 'report..' loses its dots. The result starts with '/', or is "" when every segment is empty.
     */
    public String getSafePath(String path) {
        StringBuilder safePath = new StringBuilder();
        String[] parts = path.split("/");
        for (String part : parts) {
            if (Util.hasValue(part)) {
                safePath.append("/").append(Util.getSafeFileName(part).replaceAll("[\\.]+$", ""));
            }
        }
        return safePath.toString();
    }

    /**
     * Build a safe path where leading and trailing blanks of each path part
     * are substituted by %20
     * @param path path to format with the appropriate substitution for leading and trailing blanks
     * @return A String containing the path formatted with %20 instead of leading and trailing blanks
     */
    public String getSafePathReplacingTrailingAndLeadingSpaces(String path) {
        StringBuilder safePath = new StringBuilder();
        String[] parts = path.split("/");
        for (String part : parts) {
            if (Util.hasValue(part)) {
                // Spaces are replaced before Util.getSafeFileName and the trailing-dot trim see
                // the segment.
                part = replaceLeadingTrailingSpaces(part);
                safePath.append("/").append(Util.getSafeFileName(part).replaceAll("[\\.]+$", ""));
            }
        }
        return safePath.toString();
    }

    /**
     * Given a String with leading and trailing blanks, return a String with those leading and trailing
     * spaces substituted with %20.
     * Example replaceLeadingTrailingSpaces("  text with leading and trailing blanks  ") will
     * return "%20%20text with leading and trailing blanks%20%20"
     * @param input path to format with the appropriate substitution
     * @return A String containing the path formatted
     */
    private String replaceLeadingTrailingSpaces(String input) {
        Matcher matcher = leadingAndTrailingSpacePattern.matcher(input);
        StringBuffer result = new StringBuffer();
        // Each whitespace character, tabs included, becomes one %20. A segment made only of blanks
        // is matched once as a whole, so '   ' gives '%20%20%20'.
        while (matcher.find()) {
            String replacement = repeat("%20", matcher.group().length());
            // The replacement holds no '$' or '\', so appendReplacement takes it literally.
            matcher.appendReplacement(result, replacement);
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Repeat the text number of times
     * Example repeat("text", 5) will return "texttexttexttexttext"
     * @param text the text to be repeated
     * @param count the number of times the text has to be repeated
     * @return A String containing the text "text" repeated again and again count times
     */
    private String repeat(String text, int count){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i<count; i ++){
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Return the upload target path.
     * example, parent = '/Renditions'
     * For file, if item = 'c:\\level2\\level3' and name = 'test.doc',
     * returns '/Renditions/test.doc'
     * For folder, if item = 'C:\level1\level2\level3' and path = 'C:\level1\level2\level3\test'
     * returns '/Renditions/test'
     */
    public String getUploadTargetPath(String parent) {
        // A top-level entry goes straight under parent by name, adding a '/' only when parent
        // lacks one. For example, '/Renditions' and 'test.doc' give '/Renditions/test.doc'.
        if (path.equals(parentItem)) {
            StringBuilder pathBuilder = new StringBuilder();

            pathBuilder.append(parent);
            if (!parent.endsWith("/"))
                pathBuilder.append("/");

            pathBuilder.append(name);

            return pathBuilder.toString();
        } else {

            // This assigns the field itself, so equals and hashCode see the trimmed parentItem
            // from here on. The trailing separator is dropped so that exactly one separator is
            // skipped when the top folder is stripped from path.
            if (parentItem.endsWith("/") || parentItem.endsWith("\\"))
                parentItem = parentItem.substring(0, parentItem.length() - 1);

            return FileUploadDownloadCommandProcessor.convertLocalFolderPathToRemotePath(parentItem, path, parent);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileInfo fileInfo = (FileInfo) o;
        // path must be non-null here; parentItem may be null.
        return path.equals(fileInfo.path) && Objects.equals(parentItem, fileInfo.parentItem);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, parentItem);
    }
}
