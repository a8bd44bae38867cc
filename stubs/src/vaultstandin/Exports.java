/*
 * Vault stand-in (see VaultStandIn): document type metadata, the Doctype configuration, single
 * object records, VQL queries and export jobs, whose success log is the CSV computed from the
 * stand-in's in-memory data.
 */
package vaultstandin;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import vaultstandin.Loader.Entity;
import vaultstandin.Loader.RowError;
import vaultstandin.VaultStandIn.Call;

final class Exports {

    private static final String TYPES = "/metadata/objects/documents/types";
    private static final Pattern CONDITION = Pattern.compile("\\s*([\\w.]+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*");
    /**
     * Only equality conditions joined by "and" are read here. VQL itself also has other operators
     * such as OR and LIKE, which this stub answers with a malformed-query failure.
     */
    private static final Pattern QUERY = Pattern.compile("(?i)\\s*select\\s+(.+?)\\s+from\\s+(\\w+)(?:\\s+where\\s+(.+))?\\s*");

    private Exports() {
    }

    static Object handle(Call call) throws Exception {
        String p = call.path;
        if (p.startsWith(TYPES)) {
            return docTypes(p.substring(TYPES.length()));
        }
        if (p.equals("/configuration/Doctype")) {
            JSONArray collection = new JSONArray();
            for (JSONObject type : children(null, "docTypes")) {
                collection.add(VaultStandIn.object("name", "Doctype." + type.get("name"), "label", type.get("label")));
                for (JSONObject subtype : children(type, "subtypes")) {
                    collection.add(VaultStandIn.object("name", "Doctype." + type.get("name") + "." + subtype.get("name"),
                            "label", subtype.get("label")));
                    for (JSONObject classification : children(subtype, "classifications")) {
                        collection.add(VaultStandIn.object("name", "Doctype." + type.get("name") + "." + subtype.get("name")
                                + "." + classification.get("name"), "label", classification.get("label")));
                    }
                }
            }
            return VaultStandIn.success("collection", collection);
        }
        if (p.startsWith("/vobjects/")) {
            String[] parts = p.split("/");
            Entity record = parts.length == 4 ? Loader.Rows.find(parts[2], "id", VaultStandIn.decode(parts[3])) : null;
            return record == null ? VaultStandIn.failure("INVALID_DATA", "Record not found.")
                    : VaultStandIn.success("data", new JSONObject(record.fields));
        }
        if (p.equals("/query")) {
            return query(call.query.get("q"));
        }
        if (p.equals("/vaultloader/export")) {
            return export(call.form());
        }
        return VaultStandIn.failure("MALFORMED_URL", "Unknown path " + p);
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> children(JSONObject parent, String key) {
        Object list = parent == null ? VaultStandIn.settings.get(key) : parent.get(key);
        return list == null ? new ArrayList<>() : (List<JSONObject>) list;
    }

    static JSONObject child(JSONObject parent, String key, String field, String value) {
        for (JSONObject child : children(parent, key)) {
            if (child.get(field).equals(value)) {
                return child;
            }
        }
        return null;
    }

    private static JSONObject docTypes(String rest) {
        String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        JSONObject type = parts.length > 0 ? child(null, "docTypes", "name", parts[0]) : null;
        JSONObject subtype = parts.length > 2 && type != null ? child(type, "subtypes", "name", parts[2]) : null;
        if ((parts.length > 0 && type == null) || (parts.length > 2 && subtype == null)) {
            return VaultStandIn.failure("INVALID_DATA", "Document type " + rest + " not found.");
        }
        String key = parts.length == 0 ? "types" : parts.length < 3 ? "subtypes" : "classifications";
        JSONArray list = new JSONArray();
        for (JSONObject entry : children(parts.length == 0 ? null : parts.length < 3 ? type : subtype,
                parts.length == 0 ? "docTypes" : key)) {
            // The returned URLs use a fixed localhost host and no API version, unlike the service,
            // which points them at its own host and versioned API path.
            list.add(VaultStandIn.object("label", entry.get("label"), "value",
                    "https://localhost/api" + TYPES + rest + (parts.length == 1 ? "/subtypes" : "") + "/" + entry.get("name")));
        }
        return VaultStandIn.success(key, list);
    }

    /** Refuses a type, subtype or classification label that doesn't exist, or a level left out. */
    static void checkDocType(String type, String subtype, String classification) throws RowError {
        JSONObject t = child(null, "docTypes", "label", type);
        if (t == null) {
            throw new RowError("Document type [" + type + "] does not exist.");
        }
        boolean hasSubtype = subtype != null && !subtype.isEmpty();
        JSONObject s = hasSubtype ? child(t, "subtypes", "label", subtype) : null;
        if (hasSubtype && s == null) {
            throw new RowError("Document subtype [" + subtype + "] does not exist under [" + type + "].");
        }
        if (!hasSubtype && !children(t, "subtypes").isEmpty()) {
            throw new RowError("Missing subtype for document type [" + type + "].");
        }
        boolean hasClassification = classification != null && !classification.isEmpty();
        if (hasClassification && (s == null || child(s, "classifications", "label", classification) == null)) {
            throw new RowError("Document classification [" + classification + "] does not exist.");
        }
        if (s != null && !hasClassification && !children(s, "classifications").isEmpty()) {
            throw new RowError("Missing classification for document subtype [" + subtype + "].");
        }
    }

    /** "a = 'x' and b = 'y'" -> [[a, x], [b, y]]; null when it isn't of that form. */
    static List<String[]> conditions(String where) {
        List<String[]> conditions = new ArrayList<>();
        if (where == null || where.trim().isEmpty()) {
            return conditions;
        }
        for (String part : where.split("(?i)\\s+and\\s+(?=(?:[^']*'[^']*')*[^']*$)")) {
            Matcher m = CONDITION.matcher(part);
            if (!m.matches()) {
                return null;
            }
            conditions.add(new String[] {m.group(1), m.group(2).replaceAll("\\\\(.)", "$1")});
        }
        return conditions;
    }

    static boolean matches(Map<String, String> fields, List<String[]> conditions) {
        for (String[] condition : conditions) {
            if (!condition[1].equals(fields.get(condition[0]))) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject query(String q) {
        Matcher m = q == null ? null : QUERY.matcher(q);
        List<String[]> conditions = m != null && m.matches() ? conditions(m.group(3)) : null;
        if (conditions == null) {
            return VaultStandIn.failure("MALFORMED_URL", "Invalid VQL query: " + q);
        }
        String[] fields = m.group(1).split("\\s*,\\s*");
        JSONArray data = new JSONArray();
        // Every match is returned in one response with no paging details, unlike VQL results from
        // the service, which are split into pages.
        for (Entity e : new ArrayList<>(Loader.data(m.group(2)))) {
            if (matches(e.fields, conditions)) {
                JSONObject row = new JSONObject();
                for (String field : fields) {
                    row.put(field, e.fields.get(field));
                }
                data.add(row);
            }
        }
        return VaultStandIn.success("data", data);
    }

    private static JSONObject export(Map<String, String> form) throws Exception {
        String start = Loader.now();
        String objectType = form.get("objecttype");
        List<Map<String, String>> rows = new ArrayList<>();
        String typeFilter = form.get("type");
        switch (String.valueOf(objectType)) {
            case "Documents":
            case "Document Versions":
                for (Entity doc : new ArrayList<>(Loader.data("documents"))) {
                    if (ofType(doc.fields, form)) {
                        rows.addAll("Documents".equals(objectType) ? Arrays.asList(withRoles(doc)) : doc.versions);
                    }
                }
                break;
            case "Document Relationships":
                for (Entity relationship : new ArrayList<>(Loader.data("relationships"))) {
                    Entity source = Loader.Rows.find("documents", "id", relationship.fields.get("source_doc_id__v"));
                    if (typeFilter == null || typeFilter.isEmpty() || (source != null && ofType(source.fields, form))) {
                        rows.add(relationship.fields);
                    }
                }
                break;
            case "Document Types":
                return docTypeExport(start, form);
            case "Users":
                rows.addAll(fieldsOf("users"));
                break;
            case "Groups":
                rows.addAll(fieldsOf("groups"));
                break;
            default:
                if (Loader.object(objectType) == null) {
                    return VaultStandIn.failure("INVALID_DATA", "Object [" + objectType + "] not found.");
                }
                rows.addAll(fieldsOf(objectType));
        }
        List<String[]> conditions = conditions(form.get("where"));
        if (conditions == null) {
            return VaultStandIn.failure("INVALID_DATA", "Invalid where clause: " + form.get("where"));
        }
        rows.removeIf(row -> !matches(row, conditions));
        boolean nonEditable = Loader.isTrue(form.get("nonEditable"));
        List<String> columns = new ArrayList<>();
        if (form.get("columns") != null && !form.get("columns").trim().isEmpty()) {
            columns.addAll(Arrays.asList(form.get("columns").trim().split("\\s*,\\s*")));
        } else {
            Set<String> all = new LinkedHashSet<>(Arrays.asList("id"));
            for (Map<String, String> row : rows) {
                all.addAll(row.keySet());
            }
            all.removeAll(Arrays.asList("file", "created_date__v", "modified_date__v"));
            all.removeIf(column -> column.contains("."));
            columns.addAll(all);
            if (nonEditable) {
                columns.addAll(Arrays.asList("created_date__v", "modified_date__v"));
            }
        }
        long jobId = VaultStandIn.IDS.incrementAndGet();
        boolean source = Loader.isTrue(form.get("source"));
        boolean renditions = Loader.isTrue(form.get("renditions"));
        if (source) {
            columns.add("file");
        }
        if (renditions) {
            columns.add("renditions");
        }
        List<String[]> csv = new ArrayList<>();
        csv.add(columns.toArray(new String[0]));
        if (!Loader.isTrue(form.get("headersOnly"))) {
            for (Map<String, String> row : rows) {
                String[] values = new String[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    String column = columns.get(i);
                    values[i] = source && "file".equals(column) ? copy(jobId, row.get("id"), row.get("file"))
                            : renditions && "renditions".equals(column) ? copyRenditions(jobId, row.get("id"))
                            : row.getOrDefault(column, "");
                }
                csv.add(values);
            }
        }
        return Loader.finish(jobId, "EXPORT " + objectType, start, csv.size() - 1, 0, Loader.csv(csv),
                Loader.csv(Arrays.<String[]>asList(new String[] {"responseStatus", "errors"})));
    }

    private static List<Map<String, String>> fieldsOf(String kind) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Entity e : new ArrayList<>(Loader.data(kind))) {
            rows.add(withRoles(e));
        }
        return rows;
    }

    /** The entity's fields, with its roles as "<role>.users" / "<role>.groups" columns. */
    private static Map<String, String> withRoles(Entity e) {
        Map<String, String> row = new java.util.LinkedHashMap<>(e.fields);
        for (Map.Entry<String, Set<String>> role : e.roles.entrySet()) {
            row.put(role.getKey(), String.join(",", role.getValue()));
        }
        return row;
    }

    private static boolean ofType(Map<String, String> fields, Map<String, String> form) {
        return (isEmpty(form.get("type")) || form.get("type").equals(fields.get("type__v")))
                && (isEmpty(form.get("subtype")) || form.get("subtype").equals(fields.get("subtype__v")))
                && (isEmpty(form.get("classification")) || form.get("classification").equals(fields.get("classification__v")));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Copies a staged file into the job's export folder and gives its staging path. */
    private static String copy(long jobId, String docId, String path) throws Exception {
        if (isEmpty(path)) {
            return "";
        }
        File from = new File(VaultStandIn.staging, path);
        String target = "/exports/" + jobId + "/" + docId + "/" + from.getName();
        File to = new File(VaultStandIn.staging, target);
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private static String copyRenditions(long jobId, String docId) throws Exception {
        Entity doc = Loader.Rows.find("documents", "id", docId);
        List<String> paths = new ArrayList<>();
        for (String path : doc == null ? new ArrayList<String>() : doc.renditions.values()) {
            paths.add(copy(jobId, docId + "/renditions", path));
        }
        return String.join(",", paths);
    }

    private static JSONObject docTypeExport(String start, Map<String, String> form) throws Exception {
        List<String[]> csv = new ArrayList<>();
        csv.add(new String[] {"type__v", "subtype__v", "classification__v"});
        for (JSONObject type : children(null, "docTypes")) {
            String t = (String) type.get("label");
            if (!isEmpty(form.get("type")) && !form.get("type").equals(t)) {
                continue;
            }
            if (isEmpty(form.get("subtype"))) {
                csv.add(new String[] {t, "", ""});
            }
            for (JSONObject subtype : children(type, "subtypes")) {
                String s = (String) subtype.get("label");
                if (!isEmpty(form.get("subtype")) && !form.get("subtype").equals(s)) {
                    continue;
                }
                if (isEmpty(form.get("classification"))) {
                    csv.add(new String[] {t, s, ""});
                }
                for (JSONObject classification : children(subtype, "classifications")) {
                    String c = (String) classification.get("label");
                    if (isEmpty(form.get("classification")) || form.get("classification").equals(c)) {
                        csv.add(new String[] {t, s, c});
                    }
                }
            }
        }
        if (Loader.isTrue(form.get("headersOnly"))) {
            csv = csv.subList(0, 1);
        }
        return Loader.finish(VaultStandIn.IDS.incrementAndGet(), "EXPORT Document Types", start, csv.size() - 1, 0, Loader.csv(csv),
                Loader.csv(Arrays.<String[]>asList(new String[] {"responseStatus", "errors"})));
    }
}
