/*
 * Vault stand-in (see VaultStandIn): the loader's jobs. Uploaded CSV and mapping files, the load
 * request for each action and item, run row by row on the in-memory data (documents, versions,
 * renditions, relationships, roles, attachments, object records, users, groups), the jobs with
 * their success log, failure log and summary, job status, file retrieval and object metadata.
 */
package vaultstandin;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import vaultstandin.VaultStandIn.Call;

final class Loader {

    private Loader() {
    }

    /** A document, record, user, group, relationship or attachment: its fields and roles. */
    static final class Entity {
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, Set<String>> roles = new TreeMap<>();
        /** Documents only: every version's fields, the latest last, and renditions by type. */
        final List<Map<String, String>> versions = new ArrayList<>();
        final Map<String, String> renditions = new TreeMap<>();
    }

    static final class Job {
        JSONObject data;
        final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    /** Entities by kind: "documents", "relationships", "doc_attachments", "users", "groups", object names, "<object>.attachments". */
    static final Map<String, List<Entity>> DATA = new ConcurrentHashMap<>();
    static final Map<Long, Job> JOBS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> UPLOADS = new ConcurrentHashMap<>();

    static final class RowError extends Exception {
        RowError(String message) {
            super(message);
        }
    }

    static List<Entity> data(String kind) {
        return DATA.computeIfAbsent(kind, k -> java.util.Collections.synchronizedList(new ArrayList<>()));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date());
    }

    static Object handle(Call call) throws Exception {
        String p = call.path;
        if (p.equals("/vaultloader/uploadFile")) {
            Map<String, Object> form = call.multipart();
            String location = "/uploads/" + VaultStandIn.IDS.incrementAndGet() + "/" + form.get("identifier");
            UPLOADS.put(location, (byte[]) form.get("file"));
            return VaultStandIn.success("stringValue", location);
        }
        if (p.equals("/vaultloader")) {
            return load(call.form());
        }
        if (p.startsWith("/vaultloader/job/status")) {
            String id = p.substring("/vaultloader/job/status".length()).replace("/", "");
            if (id.isEmpty()) {
                JSONArray jobs = new JSONArray();
                for (Job job : new TreeMap<>(JOBS).values()) {
                    jobs.add(VaultStandIn.object("data", job.data));
                }
                return VaultStandIn.success("jobs", jobs);
            }
            Job job = JOBS.get(Long.valueOf(id));
            return job == null ? VaultStandIn.failure("INVALID_DATA", "Job " + id + " not found.")
                    : VaultStandIn.success("data", job.data);
        }
        if (p.equals("/vaultloader/retrieveFile")) {
            Map<String, Object> form = call.multipart();
            Job job = JOBS.get(Long.valueOf((String) form.get("jobId")));
            byte[] file = job == null ? null : job.files.get(form.get("fileName"));
            return file == null ? VaultStandIn.failure("INVALID_DATA", "File " + form.get("fileName") + " not found.") : file;
        }
        if (p.equals("/vaultloader/lockedObjects")) {
            JSONArray set = new JSONArray();
            for (Object o : objects()) {
                if (Boolean.TRUE.equals(((JSONObject) o).get("locked"))) {
                    set.add(((JSONObject) o).get("name"));
                }
            }
            return VaultStandIn.success("set", set);
        }
        if (p.equals("/metadata/vobjects")) {
            JSONArray list = new JSONArray();
            for (Object o : objects()) {
                list.add(VaultStandIn.object("name", ((JSONObject) o).get("name"), "label", ((JSONObject) o).get("label")));
            }
            return VaultStandIn.success("objects", list);
        }
        if (p.startsWith("/metadata/vobjects/")) {
            String name = p.substring("/metadata/vobjects/".length());
            JSONObject object = object(name);
            return object == null ? VaultStandIn.failure("INVALID_DATA", "Object [" + name + "] not found.")
                    : VaultStandIn.success("object", VaultStandIn.object("name", object.get("name"),
                            "label", object.get("label"), "allow_attachments", object.get("allow_attachments")));
        }
        return Exports.handle(call);
    }

    static JSONArray objects() {
        return (JSONArray) VaultStandIn.settings.get("objects");
    }

    static JSONObject object(String name) {
        for (Object o : objects()) {
            if (((JSONObject) o).get("name").equals(name)) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value);
    }

    static String csv(List<String[]> rows) throws Exception {
        StringWriter out = new StringWriter();
        try (CSVWriter writer = new CSVWriter(out)) {
            writer.writeAll(rows);
        }
        return out.toString();
    }

    /** Runs a finished job: its logs and status, as the job status calls report them. */
    @SuppressWarnings("unchecked")
    static JSONObject finish(long id, String operation, String start, long successes, long failures,
            String successLog, String failureLog) {
        // Every row of the load has already been applied within the request, so the job is stored
        // already finished with its logs and summary; the real service queues a loader job and
        // reports it as still running until it completes.
        Job job = new Job();
        String success = "/jobs/" + id + "/success_log_" + id + ".csv";
        String failure = "/jobs/" + id + "/failure_log_" + id + ".csv";
        String summary = "/jobs/" + id + "/summary_" + id + ".txt";
        String end = now();
        job.files.put(success, successLog.getBytes(StandardCharsets.UTF_8));
        job.files.put(failure, failureLog.getBytes(StandardCharsets.UTF_8));
        job.files.put(summary, ("Job " + id + ": " + operation + "\nSuccesses: " + successes + "\nFailures: " + failures
                + "\nStart: " + start + "\nEnd: " + end + "\n").getBytes(StandardCharsets.UTF_8));
        JSONArray successLogNames = new JSONArray();
        successLogNames.add(success);
        job.data = VaultStandIn.object("id", id, "operation_type", operation,
                "status", failures > 0 ? "Errors Encountered" : "Success", "numSuccesses", successes,
                "numFailures", failures, "start_time", start, "end_time", end,
                "expire_time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .format(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)),
                "successLogNames", successLogNames, "failureLogName", failure, "summaryName", summary);
        JOBS.put(id, job);
        return VaultStandIn.success("responseMessage", "", "data", VaultStandIn.object("id", id));
    }

    /** Header and rows of an uploaded CSV, its columns renamed by the mapping when there is one. */
    private static List<String[]> readCsv(String location, String mapping) throws Exception {
        byte[] bytes = UPLOADS.get(location);
        if (bytes == null) {
            throw new RowError("File " + location + " not found.");
        }
        List<String[]> rows;
        try (CSVReader reader = new CSVReader(new StringReader(new String(bytes, StandardCharsets.UTF_8)))) {
            rows = new ArrayList<>(reader.readAll());
        }
        if (rows.isEmpty()) {
            throw new RowError("The CSV file is empty.");
        }
        if (mapping != null && !mapping.isEmpty() && UPLOADS.containsKey(mapping)) {
            Map<String, String> map = new TreeMap<>();
            for (String line : new String(UPLOADS.get(mapping), StandardCharsets.UTF_8).split("\\r?\\n")) {
                String[] keyValue = line.split("=");
                if (keyValue.length == 2) {
                    map.put(keyValue[0].trim(), keyValue[1].trim());
                }
            }
            String[] header = rows.get(0);
            for (int i = 0; i < header.length; i++) {
                header[i] = map.getOrDefault(header[i].trim(), header[i].trim());
            }
        }
        return rows;
    }

    private static JSONObject load(Map<String, String> form) throws Exception {
        String start = now();
        String action = form.get("action");
        String item = form.get("item");
        String objectType = form.get("objecttype");
        boolean migration = isTrue(form.get("useDocumentMigration")) || isTrue(form.get("useRecordMigration"));
        if (migration && !Boolean.TRUE.equals(VaultStandIn.settings.get("migrationMode"))) {
            return VaultStandIn.failure("OPERATION_NOT_ALLOWED", "This Vault is not in Migration Mode.");
        }
        if ("RECORD".equals(item) && object(objectType) == null) {
            return VaultStandIn.failure("INVALID_DATA", "Object [" + objectType + "] not found.");
        }
        String operation = action + " " + item + (objectType == null || objectType.isEmpty() ? "" : " " + objectType);
        if (isTrue(form.get("deleteAll"))) {
            List<String[]> deleted = new ArrayList<>();
            deleted.add(new String[] {"responseStatus", "id"});
            synchronized (data(objectType)) {
                for (Entity e : data(objectType)) {
                    deleted.add(new String[] {"SUCCESS", e.fields.get("id")});
                }
                data(objectType).clear();
            }
            return finish(VaultStandIn.IDS.incrementAndGet(), operation, start, deleted.size() - 1, 0, csv(deleted),
                    csv(Arrays.<String[]>asList(new String[] {"responseStatus", "errors"})));
        }
        List<String[]> rows;
        try {
            rows = readCsv(form.get("csv"), form.get("mapping"));
        } catch (RowError e) {
            return VaultStandIn.failure("INVALID_DATA", e.getMessage());
        }
        String[] header = rows.get(0);
        boolean elEnabled = isTrue(form.get("elEnabled"));
        List<String[]> successes = new ArrayList<>();
        List<String[]> failures = new ArrayList<>();
        successes.add(withInput(new String[] {"responseStatus", "id"}, header, elEnabled));
        failures.add(withInput(new String[] {"responseStatus", "errors"}, header, true));
        Map<String, Entity> externalIds = new TreeMap<>();
        for (String[] values : rows.subList(1, rows.size())) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length && i < values.length; i++) {
                row.put(header[i], values[i]);
            }
            try {
                if (!migration && (has(row, "created_date__v") || has(row, "modified_date__v"))) {
                    throw new RowError("created_date__v and modified_date__v can only be set in migration mode.");
                }
                String id = Rows.apply(action, item, objectType, form.get("idParam"), row, externalIds);
                successes.add(withInput(new String[] {"SUCCESS", id}, values, elEnabled));
            } catch (RowError e) {
                failures.add(withInput(new String[] {"FAILURE", e.getMessage()}, values, true));
            }
        }
        return finish(VaultStandIn.IDS.incrementAndGet(), operation, start, successes.size() - 1, failures.size() - 1, csv(successes), csv(failures));
    }

    private static String[] withInput(String[] first, String[] input, boolean include) {
        if (!include) {
            return first;
        }
        String[] all = Arrays.copyOf(first, first.length + input.length);
        System.arraycopy(input, 0, all, first.length, input.length);
        return all;
    }

    static boolean has(Map<String, String> row, String column) {
        return row.get(column) != null && !row.get(column).isEmpty();
    }

    /** What each action does to one row; each returns the id the row created or touched. */
    static final class Rows {

        private Rows() {
        }

        static String required(Map<String, String> row, String column) throws RowError {
            if (!has(row, column)) {
                throw new RowError("Missing required field [" + column + "].");
            }
            return row.get(column);
        }

        static Entity find(String kind, String field, String value) {
            synchronized (data(kind)) {
                for (Entity e : data(kind)) {
                    if (value != null && value.equals(e.fields.get(field))) {
                        return e;
                    }
                }
            }
            return null;
        }

        static Entity existing(String kind, String field, Map<String, String> row, String what) throws RowError {
            Entity e = find(kind, field, required(row, field));
            if (e == null) {
                throw new RowError(what + " [" + row.get(field) + "] not found.");
            }
            return e;
        }

        static Entity existingById(String kind, String column, Map<String, String> row, String what) throws RowError {
            Entity e = find(kind, "id", required(row, column));
            if (e == null) {
                throw new RowError(what + " [" + row.get(column) + "] not found.");
            }
            return e;
        }

        static Entity add(String kind, Map<String, String> row, String... leaveOut) {
            Entity e = new Entity();
            e.fields.put("id", String.valueOf(VaultStandIn.IDS.incrementAndGet()));
            set(e.fields, row, leaveOut);
            data(kind).add(e);
            return e;
        }

        /** Copies the row's plain columns into the fields; the dates stand as given or as now. */
        static void set(Map<String, String> fields, Map<String, String> row, String... leaveOut) {
            fields.putIfAbsent("created_date__v", now());
            fields.put("modified_date__v", now());
            List<String> skip = Arrays.asList(leaveOut);
            for (Map.Entry<String, String> column : row.entrySet()) {
                if (!"id".equals(column.getKey()) && !column.getKey().contains(".") && !skip.contains(column.getKey())) {
                    fields.put(column.getKey(), column.getValue());
                }
            }
        }

        static String stagedFile(Map<String, String> row) throws RowError {
            String file = required(row, "file");
            if (!new File(VaultStandIn.staging, file).isFile()) {
                throw new RowError("File [" + file + "] not found in the file staging area.");
            }
            return file.startsWith("/") ? file : "/" + file;
        }

        static String apply(String action, String item, String objectType, String idParam, Map<String, String> row,
                Map<String, Entity> externalIds) throws RowError {
            String key = idParam == null || idParam.isEmpty() ? "id" : idParam;
            switch (item + " " + action) {
                case "DOCUMENT CREATE":
                    return createDocument(row, null);
                case "DOCROLEVERSION CREATE":
                    return createDocument(row, externalIds);
                case "DOCUMENT UPDATE": {
                    Entity doc = existingById("documents", "id", row, "Document");
                    set(latest(doc), row, "file");
                    doc.fields.putAll(latest(doc));
                    return doc.fields.get("id");
                }
                case "VERSION CREATE": {
                    Entity doc = existingById("documents", "id", row, "Document");
                    addVersion(doc, row, stagedFile(row));
                    return doc.fields.get("id");
                }
                case "RENDITION CREATE": {
                    Entity doc = existingById("documents", "id", row, "Document");
                    doc.renditions.put(required(row, "rendition_type__v"), stagedFile(row));
                    return doc.fields.get("id");
                }
                case "ROLE UPDATE":
                case "ROLE DELETE": {
                    Entity doc = existingById("documents", "id", row, "Document");
                    roles(doc, row, "UPDATE".equals(action));
                    return doc.fields.get("id");
                }
                case "RELATIONSHIPS CREATE": {
                    existingById("documents", "source_doc_id__v", row, "Document");
                    existingById("documents", "target_doc_id__v", row, "Document");
                    required(row, "relationship_type__v");
                    return add("relationships", row).fields.get("id");
                }
                case "DOCATTACHMENT CREATE": {
                    existingById("documents", "document_id__v", row, "Document");
                    String file = stagedFile(row);
                    Entity attachment = add("doc_attachments", row, "file");
                    attachment.fields.put("file", file);
                    return attachment.fields.get("id");
                }
                case "RECORD CREATE_ATTACHMENTS": {
                    existingById(objectType, "record_id__v", row, "Record");
                    String file = stagedFile(row);
                    Entity attachment = add(objectType + ".attachments", row, "file");
                    attachment.fields.put("file", file);
                    return attachment.fields.get("id");
                }
                case "RELATIONSHIPS DELETE":
                    return remove("relationships", row, "id", "Relationship");
                case "DOCATTACHMENT DELETE":
                    return remove("doc_attachments", row, "id", "Attachment");
                case "RECORD DELETE_ATTACHMENTS":
                    return remove(objectType + ".attachments", row, "id", "Attachment");
                case "RECORD ASSIGN_ROLES":
                case "RECORD REMOVE_ROLES": {
                    Entity record = existingById(objectType, "id", row, "Record");
                    roles(record, row, "ASSIGN_ROLES".equals(action));
                    return record.fields.get("id");
                }
                case "RECORD CREATE":
                    required(row, "name__v");
                    return add(objectType, row).fields.get("id");
                case "RECORD DELETE":
                    return remove(objectType, row, key, "Record");
                case "USER CREATE":
                    return createUnique("users", "user_name__v", row);
                case "GROUP CREATE":
                    return createUnique("groups", "label__v", row);
                case "RECORD UPDATE":
                case "USER UPDATE":
                case "GROUP UPDATE":
                case "RECORD UPSERT":
                case "USER UPSERT":
                case "GROUP UPSERT": {
                    String kind = "RECORD".equals(item) ? objectType : "USER".equals(item) ? "users" : "groups";
                    Entity e = has(row, key) ? find(kind, key, row.get(key)) : null;
                    if (e == null && "UPSERT".equals(action)) {
                        return "RECORD".equals(item) ? apply("CREATE", item, objectType, null, row, externalIds)
                                : createUnique(kind, "USER".equals(item) ? "user_name__v" : "label__v", row);
                    }
                    if (e == null) {
                        throw new RowError("No match for [" + key + "] = [" + row.get(key) + "].");
                    }
                    set(e.fields, row);
                    return e.fields.get("id");
                }
                default:
                    throw new RowError("Unsupported action " + action + " on " + item + ".");
            }
        }

        private static String createUnique(String kind, String field, Map<String, String> row) throws RowError {
            if (find(kind, field, required(row, field)) != null) {
                throw new RowError("[" + field + "] value [" + row.get(field) + "] already exists.");
            }
            return add(kind, row).fields.get("id");
        }

        private static String remove(String kind, Map<String, String> row, String field, String what) throws RowError {
            Entity e = existing(kind, field, row, what);
            data(kind).remove(e);
            return e.fields.get("id");
        }

        private static Map<String, String> latest(Entity doc) {
            return doc.versions.get(doc.versions.size() - 1);
        }

        private static void addVersion(Entity doc, Map<String, String> row, String file) {
            Map<String, String> version = new LinkedHashMap<>(latest(doc));
            set(version, row, "file", "external_id__v");
            int major = Integer.parseInt(latest(doc).get("major_version_number__v"));
            int minor = Integer.parseInt(latest(doc).get("minor_version_number__v"));
            version.put("major_version_number__v", has(row, "major_version_number__v") ? row.get("major_version_number__v") : String.valueOf(major));
            version.put("minor_version_number__v", has(row, "minor_version_number__v") ? row.get("minor_version_number__v") : String.valueOf(minor + 1));
            version.put("file", file == null ? latest(doc).get("file") : file);
            doc.versions.add(version);
            doc.fields.putAll(version);
        }

        private static String createDocument(Map<String, String> row, Map<String, Entity> externalIds) throws RowError {
            String file = has(row, "file") ? stagedFile(row) : null;
            Entity doc = externalIds == null || !has(row, "external_id__v") ? null : externalIds.get(row.get("external_id__v"));
            if (doc != null) {
                addVersion(doc, row, file);
                roles(doc, row, true);
                return doc.fields.get("id");
            }
            required(row, "name__v");
            Exports.checkDocType(required(row, "type__v"), row.get("subtype__v"), row.get("classification__v"));
            doc = new Entity();
            doc.fields.put("id", String.valueOf(VaultStandIn.IDS.incrementAndGet()));
            set(doc.fields, row, "file");
            doc.fields.put("major_version_number__v", has(row, "major_version_number__v") ? row.get("major_version_number__v") : "0");
            doc.fields.put("minor_version_number__v", has(row, "minor_version_number__v") ? row.get("minor_version_number__v") : "1");
            doc.fields.put("file", file == null ? "" : file);
            doc.versions.add(new LinkedHashMap<>(doc.fields));
            if (externalIds != null) {
                roles(doc, row, true);
                if (has(row, "external_id__v")) {
                    externalIds.put(row.get("external_id__v"), doc);
                }
            }
            data("documents").add(doc);
            return doc.fields.get("id");
        }

        /** Adds or removes the users and groups named in the row's "<role>.users" and "<role>.groups" columns. */
        private static void roles(Entity e, Map<String, String> row, boolean add) throws RowError {
            for (Map.Entry<String, String> column : row.entrySet()) {
                String name = column.getKey();
                boolean users = name.endsWith(".users");
                if (!(users || name.endsWith(".groups")) || !has(row, name)) {
                    continue;
                }
                Set<String> members = e.roles.computeIfAbsent(name, k -> new TreeSet<>());
                for (String member : column.getValue().split(",")) {
                    member = member.trim();
                    if (find(users ? "users" : "groups", users ? "user_name__v" : "label__v", member) == null) {
                        throw new RowError((users ? "User" : "Group") + " [" + member + "] not found.");
                    }
                    if (add) {
                        members.add(member);
                    } else {
                        members.remove(member);
                    }
                }
                for (Iterator<Set<String>> it = e.roles.values().iterator(); it.hasNext();) {
                    if (it.next().isEmpty()) {
                        it.remove();
                    }
                }
            }
        }
    }
}
