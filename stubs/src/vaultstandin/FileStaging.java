/*
 * Vault stand-in (see VaultStandIn): the file staging area, a real folder on disk, with its
 * listing, folder, upload, download, rename, move and delete calls, upload sessions, the jobs
 * these run as, and the VMC flags.
 */
package vaultstandin;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import vaultstandin.VaultStandIn.Call;

final class FileStaging {

    private static final String UNSUPPORTED = ".*[\\\\/:*?\"<>|].*";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final Map<String, List<JSONObject>> PAGES = new ConcurrentHashMap<>();
    private static final Map<Long, String> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, UploadSession> UPLOADS = new ConcurrentHashMap<>();

    private FileStaging() {
    }

    private static final class UploadSession {
        final String id = UUID.randomUUID().toString().replace("-", "");
        String path;
        boolean overwrite;
        final Map<Integer, byte[]> parts = new TreeMap<>();
    }

    static Object handle(Call call) throws Exception {
        String p = call.path;
        if (p.startsWith("/vaultloader/file_staging/job/status/")) {
            String id = p.substring(p.lastIndexOf('/') + 1);
            String end = JOBS.get(Long.valueOf(id));
            return end == null ? VaultStandIn.failure("INVALID_DATA", "Job " + id + " not found.")
                    : VaultStandIn.success("data", VaultStandIn.object("id", Long.valueOf(id), "run_end_date", end));
        }
        if (p.equals("/vaultloader/file_staging/vmc_flag")) {
            Object value = ((JSONObject) VaultStandIn.settings.get("vmcFlags")).get(call.query.get("name"));
            return value == null ? VaultStandIn.failure("INVALID_DATA", "Unknown flag " + call.query.get("name"))
                    : VaultStandIn.success("values", VaultStandIn.object("value", value));
        }
        p = p.substring("/services/file_staging/".length());
        if (p.startsWith("items/content/")) {
            return content(call, itemPath(p.substring("items/content".length()), true));
        }
        if (p.equals("items") || p.startsWith("items/")) {
            String item = itemPath(p.substring("items".length()), true);
            switch (call.method) {
                case "GET":
                    return call.query.containsKey("cursor") ? nextPage(call, call.query.get("cursor")) : list(call, item, p.endsWith("/"));
                case "POST":
                    return "folder".equals(call.query.get("kind")) ? mkdir(call.query.get("path")) : smallUpload(call);
                case "DELETE":
                    return delete(item, "true".equals(call.query.get("recursive")));
                case "PUT":
                    return renameOrMove(item, call.form());
                default:
                    break;
            }
        }
        if (p.equals("upload") || p.startsWith("upload/")) {
            return upload(call, p.equals("upload") ? null : p.substring("upload/".length()));
        }
        return VaultStandIn.failure("MALFORMED_URL", "Unknown path " + call.path);
    }

    /** "/a%20b/c" -> "/a b/c" when decoding (paths from the request URL); "a+b/" -> "/a+b" else; "" -> "/". */
    private static String itemPath(String raw, boolean decode) {
        StringBuilder path = new StringBuilder();
        for (String part : raw.split("/")) {
            if (!part.isEmpty()) {
                path.append('/').append(decode ? VaultStandIn.decode(part) : part);
            }
        }
        return path.length() == 0 ? "/" : path.toString();
    }

    private static File file(String path) {
        return new File(VaultStandIn.staging, path);
    }

    private static JSONObject notFound(String path) {
        return VaultStandIn.failure("MALFORMED_URL", "The specified item " + path + " cannot be found");
    }

    private static JSONObject entry(File f) {
        String path = "/" + VaultStandIn.staging.toPath().relativize(f.toPath()).toString().replace('\\', '/');
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject entry = VaultStandIn.object("kind", f.isDirectory() ? "folder" : "file", "path", path,
                "name", f.getName(), "modified_date", format.format(new Date(f.lastModified())));
        if (f.isFile()) {
            entry.put("size", f.length());
        }
        return entry;
    }

    private static void collect(File folder, boolean recursive, List<JSONObject> into) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            into.add(entry(child));
            if (recursive && child.isDirectory()) {
                collect(child, true, into);
            }
        }
    }

    private static Object list(Call call, String item, boolean trailingSlash) {
        File f = file(item);
        if (!f.exists() || (trailingSlash && f.isFile())) {
            return notFound(item);
        }
        List<JSONObject> entries = new ArrayList<>();
        if (f.isFile()) {
            entries.add(entry(f));
        } else {
            collect(f, "true".equals(call.query.get("recursive")), entries);
        }
        String limit = call.query.get("limit");
        return page(entries, limit == null ? entries.size() : Integer.parseInt(limit), call);
    }

    private static JSONObject page(List<JSONObject> entries, int limit, Call call) {
        JSONArray data = new JSONArray();
        data.addAll(entries.subList(0, Math.min(limit, entries.size())));
        JSONObject result = VaultStandIn.success("data", data);
        if (entries.size() > limit) {
            String token = UUID.randomUUID().toString();
            List<JSONObject> rest = new ArrayList<>(entries.subList(limit, entries.size()));
            rest.add(0, VaultStandIn.object("limit", (long) limit));
            PAGES.put(token, rest);
            result.put("responseDetails", VaultStandIn.object("next_page", "https://" + call.header("Host")
                    + "/api/" + call.version + "/services/file_staging/items?cursor=" + token));
        }
        return result;
    }

    private static Object nextPage(Call call, String token) {
        List<JSONObject> rest = PAGES.remove(token);
        if (rest == null) {
            return VaultStandIn.failure("INVALID_DATA", "The specified cursor " + token + " is invalid");
        }
        int limit = ((Long) rest.remove(0).get("limit")).intValue();
        return page(rest, limit, call);
    }

    /**
     * The operation has already run by the time this job is made, and its end date is set at once,
     * so a status call always finds it finished; the real service runs these file staging
     * operations as background jobs that can still be in progress when polled.
     */
    private static JSONObject job() {
        long id = VaultStandIn.IDS.incrementAndGet();
        JOBS.put(id, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
        return VaultStandIn.success("data", VaultStandIn.object("job_id", id));
    }

    private static JSONObject mkdir(String path) {
        String folder = itemPath(path == null ? "" : path, false);
        File f = file(folder);
        if (!f.getParentFile().isDirectory()) {
            return notFound(folder.substring(0, Math.max(1, folder.lastIndexOf('/'))));
        }
        if (f.exists()) {
            return exists(folder);
        }
        if (f.getName().matches(UNSUPPORTED)) {
            return unsupported(f.getName(), "path");
        }
        f.mkdir();
        return VaultStandIn.success("data", entry(f));
    }

    private static JSONObject exists(String path) {
        return VaultStandIn.failure("INVALID_DATA", "The specified item " + path + " already exists at destination");
    }

    private static JSONObject unsupported(String value, String parameter) {
        return VaultStandIn.failure("INVALID_DATA", "Invalid value " + value + " specified for parameter ["
                + parameter + "] : value contains unsupported characters");
    }

    private static JSONObject smallUpload(Call call) throws IOException {
        Map<String, Object> form = call.multipart();
        return store(itemPath((String) form.get("path"), false), "true".equals(form.get("overwrite")), (byte[]) form.get("file"));
    }

    private static JSONObject store(String path, boolean overwrite, byte[] content) throws IOException {
        File f = file(path);
        if (!f.getParentFile().isDirectory()) {
            return notFound(path.substring(0, Math.max(1, path.lastIndexOf('/'))));
        }
        if (f.exists() && (!overwrite || f.isDirectory())) {
            return exists(path);
        }
        Files.write(f.toPath(), content == null ? new byte[0] : content);
        return VaultStandIn.success("data", entry(f));
    }

    private static JSONObject delete(String item, boolean recursive) throws IOException {
        File f = file(item);
        if (!f.exists() || "/".equals(item)) {
            return notFound(item);
        }
        String[] children = f.list();
        if (f.isDirectory() && children != null && children.length > 0 && !recursive) {
            return VaultStandIn.failure("INVALID_DATA", "The specified folder " + item + " is not empty; use recursive=true");
        }
        FileUtils.forceDelete(f);
        return job();
    }

    private static JSONObject renameOrMove(String item, Map<String, String> form) throws IOException {
        File f = file(item);
        String name = form.get("name");
        String parent = form.get("parent");
        if (name != null && name.matches(UNSUPPORTED)) {
            return unsupported(name, "name");
        }
        if (parent != null && parent.matches(".*[\\\\:*?\"<>|].*")) {
            return unsupported(parent, "parent");
        }
        if (!f.exists() || "/".equals(item)) {
            return notFound(item);
        }
        String folder = name != null ? item.substring(0, item.lastIndexOf('/')) : itemPath(parent, false);
        String target = (folder.endsWith("/") ? folder : folder + "/") + (name != null ? name : f.getName());
        File to = file(target);
        if (!to.getParentFile().isDirectory()) {
            return notFound(folder);
        }
        if (to.exists() && (name != null || !"true".equals(form.get("overwrite")) || to.isDirectory())) {
            return exists(target);
        }
        Files.move(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return job();
    }

    private static Object content(Call call, String path) throws IOException {
        File f = file(path);
        if (!f.isFile()) {
            return notFound(path);
        }
        String range = call.header("range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            return Files.readAllBytes(f.toPath());
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? f.length() - 1 : Math.min(Long.parseLong(m.group(2)), f.length() - 1);
        byte[] bytes = new byte[(int) Math.max(0, to - from + 1)];
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            in.seek(from);
            in.readFully(bytes);
        }
        return bytes;
    }

    private static JSONObject upload(Call call, String id) throws IOException {
        if (id == null && "GET".equals(call.method)) {
            JSONArray data = new JSONArray();
            for (UploadSession s : UPLOADS.values()) {
                data.add(VaultStandIn.object("id", s.id, "path", s.path, "uploaded_parts", (long) s.parts.size()));
            }
            return VaultStandIn.success("data", data);
        }
        if (id == null) {
            Map<String, Object> form = call.multipart();
            UploadSession s = new UploadSession();
            s.path = itemPath((String) form.get("path"), false);
            s.overwrite = "true".equals(form.get("overwrite"));
            if (file(s.path).exists() && !s.overwrite) {
                return exists(s.path);
            }
            UPLOADS.put(s.id, s);
            return VaultStandIn.success("data", VaultStandIn.object("id", s.id, "path", s.path));
        }
        UploadSession s = UPLOADS.get(id);
        if (s == null) {
            return VaultStandIn.failure("INVALID_DATA", "Upload session " + id + " not found.");
        }
        switch (call.method) {
            case "PUT":
                if (call.body.length == 0) {
                    return VaultStandIn.failure("INVALID_DATA", "File part " + call.header("X-VaultAPI-FilePartNumber") + " is empty.");
                }
                synchronized (s) {
                    s.parts.put(Integer.valueOf(call.header("X-VaultAPI-FilePartNumber")), call.body);
                }
                return VaultStandIn.success();
            case "DELETE":
                UPLOADS.remove(id);
                return VaultStandIn.success();
            default:
                UPLOADS.remove(id);
                java.io.ByteArrayOutputStream joined = new java.io.ByteArrayOutputStream();
                for (byte[] part : s.parts.values()) {
                    joined.write(part);
                }
                JSONObject stored = store(s.path, s.overwrite, joined.toByteArray());
                return "SUCCESS".equals(stored.get("responseStatus")) ? job() : stored;
        }
    }
}
