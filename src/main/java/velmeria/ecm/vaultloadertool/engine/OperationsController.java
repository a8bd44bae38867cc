package velmeria.ecm.vaultloadertool.engine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import velmeria.ecm.vaultloadertool.config.Configuration;
import velmeria.ecm.vaultloadertool.connector.VaultApiConnection;
import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.engine.result.OperationResult;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.types.Action;
import velmeria.ecm.vaultloadertool.types.Item;
import velmeria.ecm.vaultloadertool.types.Operation;
import velmeria.ecm.vaultloadertool.util.Util;
import velmeria.ecm.vaultloadertool.validator.Validator;

/**
 * This class provides helper methods for executing operations.
 */
public class OperationsController {

    /**
     * Both fields stay null until establishVaultConnection runs, and every Vault call below needs
     * them.
     */
    protected VaultConnection conn;
    Configuration config;

    private static final Logger LOGGER = Logger.getLogger(OperationsController.class);

    /**
     * Greedy first group, so the split is at the last hyphen. Example: "1.2-rc-7" gives group 1
     * "1.2-rc" and group 2 "7".
     */
    private static final Pattern VERSION_FILE_PATTERN = Pattern.compile("^(.*)-(.*)$");

    private static final String RESPONSE_STATUS = "responseStatus";

    /**
     * Set by performOperation and read by processResult to skip polling.
     */
    protected boolean asyncMode = false;

    /**
     * Compared with Item keys, not enum constants, in the document migration check.
     */
    private final List<String> SUPPORTED_DOCUMENT_MIGRATION_OBJECTS =
            Arrays.asList(Item.DOCUMENT.getKey(), Item.RENDITION.getKey(), Item.VERSION.getKey(), Item.DOCROLEVERSION.getKey());

    /**
     * Actions allowed when record migration mode is on; unmodifiable so the check cannot be
     * widened at run time.
     */
    private static final Set<Action> RECORD_MIGRATION_SUPPORTED_ACTIONS;
    static {
        RECORD_MIGRATION_SUPPORTED_ACTIONS = Collections.unmodifiableSet(new HashSet<Action>(
                Arrays.asList(new Action[] {Action.CREATE, Action.UPDATE, Action.UPSERT})));
    }
    
    private static final String NUM_SUCCESSES_KEY = "numSuccesses";
    private static final String NUM_FAILURES_KEY = "numFailures";

    /**
     * Obtains the Vault connection from the configuration.
     */
    public void establishVaultConnection () {
        config = Configuration.getInstance();
        conn = config.getConnection();
    }

    /**
     * Returns a string representing the version.
     * @return The version string.
     */
    public String getVersion() {
        try {
            // Any failure here, including a class loader that is not a URLClassLoader or no
            // manifest being found, falls through to the catch and the package version.
            URLClassLoader classLoader = (URLClassLoader) getClass().getClassLoader();
            // findResource searches only this loader's own URLs, not its parents.
            URL url = classLoader.findResource("META-INF/MANIFEST.MF");
            Manifest mf = new Manifest(url.openStream());
            Attributes atts = mf.getMainAttributes();
            String version = null;
            
            if (atts != null) {
                version = atts.getValue("Implementation-Version");
                String velmeriaBuild = atts.getValue("Velmeria-Build-Number");
                if (velmeriaBuild != null && !velmeriaBuild.isEmpty()) {
                    // The build number replaces whatever follows the last hyphen. Example:
                    // "1.2.3-SNAPSHOT" with build "456" gives "1.2.3-456". A version without a
                    // hyphen is kept unchanged.
                    Matcher matcher = VERSION_FILE_PATTERN.matcher(version);
                    if (matcher.matches()) {
                        version = matcher.group(1) + "-" + velmeriaBuild;
                    }
                }
            }
            // fall back to package versioning
            if (!Util.hasValue(version)) {
                version = this.getClass().getPackage().getImplementationVersion();
            }
            return version;
        } catch (Exception e) {
            LOGGER.warn("Exception occurred during getVersion(), returning implementation version of the package of the class", e);
            return this.getClass().getPackage().getImplementationVersion();
        }
    }
    
    /**
     * This performs the highest level operation after checking that the given options are supported.
     * @param operation The action and the item to operate on.
     * @param params All input parameters
     * @return The result of the operation.
     */
    public OperationResult performOperation(Operation operation, Map<String, Object> params) {
        try {
            Action action = operation.getAction();
            Item item = operation.getItem();
            // Field include (includeFields) is only allowed for items that support VQL and never
            // for attachment actions. elEnabled casts the value, so a non-Boolean "includeFields"
            // throws and ends up as an EXCEPTION outcome.
            if (elEnabled(params) && (!Item.valueOf(item.name()).isVqlCapable() || isAttachmentOperation(action))) {
                return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.OPTION_NOT_SUPPORTED);
            }
            // Role assignment and removal reject field include, both migration modes and an id
            // parameter. The presence of "idParam" alone is enough to reject.
            if ((isUpdateRecordRolesOperation(action)) && 
                (elEnabled(params) || isUseRecordMigration(params) || isUseDocumentMigration(params) || containsIdParam(params))) {
                return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.OPTION_NOT_SUPPORTED);
            }
            // Record migration mode is accepted only for items in the OBJECTS group with CREATE,
            // UPDATE or UPSERT. Boolean.TRUE.equals means a missing or non-Boolean value counts as
            // off here.
            if (Boolean.TRUE.equals(params.get("recordmigrationmode")) && 
                    (Item.ItemGroup.OBJECTS != item.getItemGroup() || !RECORD_MIGRATION_SUPPORTED_ACTIONS.contains(action))) {
                return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.OPTION_NOT_SUPPORTED);
            }
            // Document migration mode is accepted for CREATE on a document, rendition, version or
            // document-role-version item, or for UPDATE on a document. Example: UPDATE on VERSION
            // is rejected because it fails both allowances.
            if (Boolean.TRUE.equals(params.get("documentmigrationmode")) && 
                    (!SUPPORTED_DOCUMENT_MIGRATION_OBJECTS.contains(item.getKey()) || Action.CREATE != action) &&
                    (Item.DOCUMENT != item || Action.UPDATE != action)) {
                return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.OPTION_NOT_SUPPORTED);
            }

            // These four actions are handled before the item and action null checks, so they run
            // even without an item.
            if (Action.VALIDATE == action) {
                return performValidateOperation(params);
            } else if (Action.FILECHECK == action) {
                return performFilecheckOperation(params);
            } else if (Action.JOBSTATUS == action) {
                return performJobStatusOperation(params);
            } else if (Action.JOBRESULTS == action) {
                return performJobResultsOperation(params);
            } else if (params.containsKey("async")) {
                asyncMode = true;
            }
            if (item != null) {
                if (action == null) {
                    return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION);
                } else {
                    return performItemOperation(operation, params);
                }
            }
            return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION);
        } catch (VDLException vdle) {
            LOGGER.warn(vdle.getMessage(), vdle);
            return new OperationResult(OperationResult.Outcome.FAILURE, vdle);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new OperationResult(OperationResult.Outcome.EXCEPTION, "An unexpected error occurred.");
        }
    }
    
    private boolean isAttachmentOperation(Action action) {
        return action == Action.CREATE_ATTACHMENTS || action == Action.DELETE_ATTACHMENTS;
    }
    private boolean isUpdateRecordRolesOperation(Action action) {
        return action == Action.ASSIGN_ROLES || action == Action.REMOVE_ROLES;
    }
    
    /**
     * Downloads the logs of an existing job and, unlike a normal run, also writes the job summary.
     * Exceptions propagate to performOperation.
     */
    OperationResult performJobResultsOperation(Map<String, Object> params) throws Exception {
        OperationResult op = new OperationResult();
        op.setOutcome(OperationResult.Outcome.SUCCESS);
        String jobId = (String) params.get("jobId");

        Map<String, Object> results = conn.getVaultLoaderJobStatus(jobId);
        String responseStatus = (String) results.get(RESPONSE_STATUS);
        if ("SUCCESS".equals(responseStatus)) {
            String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
            boolean headersOnly = params.containsKey("headersOnly");
            // The job id must be numeric for Long.valueOf; otherwise a NumberFormatException is
            // thrown after the status request.
            processSuccessAndFailure(results, Long.valueOf(jobId), csv, headersOnly, true);
        } else {
            Util.checkForErrors(results);
        }

        return op;
    }

    /**
     * Handles its own exceptions, with the same FAILURE and EXCEPTION split as performOperation.
     */
    private OperationResult performJobStatusOperation(Map<String, Object> params) throws Exception {
        OperationResult operationResult = new OperationResult();

        String jobId = (String) params.get("jobId");
        try {
            //Retrieve a specific job if jobId is specified
            if(Util.hasValue(jobId)) {
                Map<String, Object> results = conn.getVaultLoaderJobStatus(jobId);
                handleJobStatusResults(results);
            } else { //List all jobs
                Map<String, Object> results = conn.getVaultLoaderJobStatus();
                handleJobListResults(results);
            }
            operationResult.setOutcome(OperationResult.Outcome.SUCCESS);
            return operationResult;
        } catch (VDLException vdle) {
            LOGGER.warn(vdle.getMessage(), vdle);
            return new OperationResult(OperationResult.Outcome.FAILURE, vdle);
        } catch (Exception ex) {
            LOGGER.error(ex.getMessage(), ex);
            return new OperationResult(OperationResult.Outcome.EXCEPTION, "An unexpected error occurred.");
        }
    }

    /**
     * This prints out the list of jobs.
     * @param results Results from executing the current job
     */
    protected void handleJobListResults(Map<String, Object> results) throws VDLException {
        if (!"SUCCESS".equals(results.get(RESPONSE_STATUS))) {
            Util.checkForErrors(results);
        }
        // An empty jobs array prints a message instead of the header row.
        JSONArray jobs = (JSONArray) results.get("jobs");
        if (jobs.size() < 1) {
            print("No jobs found.");
        } else {
            printJobStatusHeaders();
            for (Object job : jobs) {
                handlePrintJob(job);
            }
        }
    }

    /**
     * This prints out the job results from the current job
     * @param results Results from executing the current job
     */
    void handleJobStatusResults(Map<String, Object> results) throws VDLException {
        if( !"SUCCESS".equals(results.get(RESPONSE_STATUS))){
            Util.checkForErrors(results);
        } else {
        	printJobStatusHeaders();
            handlePrintJob(results);
        }
    }

    /**
     * This takes an the current job and prints it out.
     * @param job The job to print.
     */
    @SuppressWarnings("unchecked")
    protected void handlePrintJob(Object job) {
        // Each entry must be a JSONObject with the job fields under "data". The single-job
        // response is passed in whole, so it must carry the same wrapper.
        JSONObject data = (JSONObject) job;
        JSONObject jobResult = (JSONObject) data.get("data");

        String progress = resolveProgress(jobResult.get(NUM_SUCCESSES_KEY), jobResult.get(NUM_FAILURES_KEY));
        // Missing time fields become empty strings, which printJobStatus prints as blank columns.
        String startTime = jobResult.containsKey("start_time") ? (String) jobResult.get("start_time") : "";
        String endTime = jobResult.containsKey("end_time") ? (String) jobResult.get("end_time") : "";
        String expireTime = jobResult.containsKey("expire_time") ? (String) jobResult.get("expire_time") : "";

        // String.valueOf turns a missing field into the text "null" rather than failing.
        printJobStatus(String.valueOf(jobResult.get("id")),
                       String.valueOf(jobResult.get("operation_type")),
                       String.valueOf(jobResult.get("status")),
                       progress, startTime, endTime, expireTime);
    }

   
    /**
     * This figures out the progress string. The progress is the number of successes / the number of failures.
     * @param numSuccessesObj The number of successes.
     * @param numFailuresObj The number of failures.
     * @return A string representing the job progress.
     */
    String resolveProgress(Object numSuccessesObj, Object numFailuresObj) {
        StringBuilder progress = new StringBuilder();
        Long numSuccesses = resolveAsLong(numSuccessesObj);
        Long numFailures = resolveAsLong(numFailuresObj);
        // Example: 12 successes and 3 failures give "12 / 3".
        progress.append(String.format("%s / %s", numSuccesses, numFailures));
        return progress.toString();
    }

    /**
     * This resolves the number of successes or failures in a job returned from the Vault response.
     * @param num The result to resolve.
     * @return The number scrubbed of any other data added in the response.
     */
    Long resolveAsLong(Object num) {
        // json-simple gives Long for integers; String and Integer are also accepted. Anything
        // else, including null, counts as 0.
        if (num instanceof Long) {
            return (Long) num;
        } else if (num instanceof String) {
            // A non-numeric string throws NumberFormatException.
            return Long.valueOf((String) num);
        } else if (num instanceof Integer) {
            return ((Integer) num).longValue();
        } else {
            return (long) 0;
        }
    }

    /**
     * This takes all the details of a job and prints them to the console.
     * @param id Job ID
     * @param type Job type
     * @param status Job status
     * @param progress Job progress
     * @param startTime Job start time
     * @param endTime Job end time
     * @param expireTime Job expire time
     */
    protected void printJobStatus(String id, String type, String status, String progress, String startTime, String endTime, String expireTime) {
        // Timestamps are split at the first "T", so the date goes on the first row and the time on
        // the second. A blank value gives two empty cells.
        String[] startStr = Util.hasValue(startTime) ? startTime.split("T", 2) : new String[]{"", ""};
        String[] endStr = Util.hasValue(endTime) ? endTime.split("T", 2) : new String[]{"", ""};
        String[] expireStr = Util.hasValue(expireTime) ? expireTime.split("T", 2) : new String[]{"", ""};

        printf(id, type, status, progress, startStr[0], endStr[0], expireStr[0]);
        print("\n");
        printf("", "", "", "", startStr[1], endStr[1], expireStr[1]);
        print("\n");
    }

    /**
     * Every printJobStatus() call should be preceded by a print of this printJobStatusHeaders().
     */
    void printJobStatusHeaders() {
        printf("ID", "Type", "Status", "Progress", "Start Time", "End Time","Expiration Date");
        print("\n");
    }

    /**
     * Print the formatted information.
     * @param id Job ID
     * @param type Job type
     * @param status Job status
     * @param progress Job progress
     * @param startTime Job start time
     * @param endTime Job end time
     * @param expireTime Job expire time
     */
    void printf(String id, String type, String status, String progress, String startTime, String endTime, String expireTime) {
        // Each column is left-aligned and cut to its width. Example: an id of 12 characters shows
        // only its first 10.
        System.out.printf("%-10.10s %-25.25s %-15.15s %-15.15s %-15.15s %-15.15s %-15.15s", id, type, status, progress, startTime, endTime, expireTime);
    }

    /**
     * Perform a validate CSV operation.
     * @param params The parameters passed to this method including mapping, csv, and output.
     * @return The result of the operation.
     */
    private OperationResult performValidateOperation(Map<String, Object> params) {
        // A missing "csv" makes new File throw outside the try, so performOperation reports it as
        // an unexpected error.
        String csv = (String) params.get("csv");
        File csvFile = new File(csv);

        File mappingFile = null;
        if (params.get("mapping") != null) {
            String mapping = (String) params.get("mapping");
            mappingFile = new File(mapping);
        }

        String outputFile = (String) params.get("output");

        Validator validator = null;
        try {
            validator = new Validator(csvFile, mappingFile, outputFile);
            validator.validateDoctypes();
            validator.validateObjects();
            // The file check is added only when the "filecheck" key is present, whatever its
            // value.
            if (params.containsKey("filecheck")){
                validator.validateFTPFiles();
            }
            validator.printSummaryToConsole();
        } catch (Exception ex) {
            LOGGER.warn("Exception occurred during validating CSV", ex);
            return new OperationResult(OperationResult.Outcome.EXCEPTION, ex.getMessage());
        } finally {
            // The writer is closed even when validation fails.
            if (validator != null) {
                validator.closeWriter();
            }
        }
        return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully validated CSV.");
    }

    /**
     * Perform a filecheck operation to validate the files.
     * @param params The parameters passed to this method including mapping, csv, and output.
     * @return The result of the operation.
     */
    private OperationResult performFilecheckOperation(Map<String, Object> params) {
        String csv = (String) params.get("csv");
        File csvFile = new File(csv);

        File mappingFile = null;
        if (params.get("mapping") != null) {
            String mapping = (String) params.get("mapping");
            mappingFile = new File(mapping);
        }

        String outputFile = (String) params.get("output");

        Validator validator = null;
        try {
            // Same setup as the validate operation but runs only the file check.
            validator = new Validator(csvFile, mappingFile, outputFile);
            validator.validateFTPFiles();
            validator.printSummaryToConsole();
        } catch (Exception ex) {
            LOGGER.warn("Failed to validate files", ex);
            return new OperationResult(OperationResult.Outcome.EXCEPTION, ex.getMessage());
        } finally {
            if (validator != null) {
                validator.closeWriter();
            }
        }
        return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully validated files.");
    }

    /**
     * Perform a operation on an item.. 
     * @param operation The action and the item to operation on.
     * @param params The parameters passed to this method.
     * @return The result of the operation.
     * @throws Exception
     */
    private OperationResult performItemOperation(Operation operation, Map<String, Object> params) throws Exception {
        Action action = operation.getAction();
        Item item = operation.getItem();
        // Find the correct item to operate on and do an operation.
        switch (item) {
            case DOCUMENT:
                return performDocumentOperation(action, params);
            case DOCATTACHMENT:
                return performDocumentAttachmentOperation(action, params);
            case RELATIONSHIPS:
                return performRelationshipsOperation(action, params);
            case ROLE:
                return performRoleOperation(action, params);
            case VERSION:
                return performVersionOperation(action, params);
            case RENDITION:
                return performRenditionOperation(action, params);
            case RECORD:
                return performRecordOperation(action, params);
            case USER:
                return performUserOperation(action, params);
            case GROUP:
                return performGroupOperation(action, params);
            case DOCTYPE:
                return performDocTypeOperation(action, params);
            case DOCROLEVERSION:
                return performDocRoleVersionOperation(action, params);
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid item.");
    }

    /**
     * Perform an operation on document attachments.
     * @param action The actionto perform on document attachments.
     * @param params The parameters passed to this method including csv, mapping, and options.
     * @return The result of the operation.
     * @throws Exception
     */
    OperationResult performDocumentAttachmentOperation(Action action, Map<String, Object> params) throws Exception {
        String originalFileName = (String) params.get("csv");
        switch (action) {
            case CREATE:
                // Arguments are evaluated left to right, so a missing csv fails in uploadCSV
                // before any mapping is uploaded. Field include is always off for attachments.
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.DOCATTACHMENT.name(),  uploadCSV(params), originalFileName, uploadMapping(params), false);
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created document attachments.");
            case DELETE:
                // This overload passes null object type and id parameter.
                result = doOperation(Action.DELETE.name(), Item.DOCATTACHMENT.name(), uploadCSV(params), originalFileName, null, null, uploadMapping(params), false);
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully deleted document attachments.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on document attachments.");
    }

    /**
     * Perform an operation on a document.
     * @param action The operation to perform on the document.
     * @param params The parameters passed to this method including csv, mapping, and options.
     * @return The result of the operation.
     * @throws Exception
     */
    OperationResult performDocumentOperation(Action action, Map<String, Object> params) throws Exception {
        Map<String, Object> result;
        String originalFileName = (String) params.get("csv");
        switch (action) {
            case CREATE:
                result = doOperation(Action.CREATE.name(), Item.DOCUMENT.name(),  uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params), isUseDocumentMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created documents.");
            case UPDATE:
                result = doOperation(Action.UPDATE.name(), Item.DOCUMENT.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params), isUseDocumentMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully updated documents.");
            case EXPORT:
                String columns = params.containsKey("columns") ? (String) params.get("columns") : null;
                // Documents and relationships send an empty where clause when none is given;
                // records and users send null.
                String where = params.containsKey("where") ? (String) params.get("where") : "";
                // These export flags depend only on key presence. Example: "nonEditable" mapped to
                // false still sends "true".
                String nonEditable = params.containsKey("nonEditable") ? "true" : "false";
                String headersOnly = params.containsKey("headersOnly") ? "true" : "false";
                String source = params.containsKey("source") ? "true" : "false";
                String renditions = params.containsKey("renditions") ? "true" : "false";
                String type = params.containsKey("type") ? (String) params.get("type") : null;
                String subtype = params.containsKey("subtype") ? (String) params.get("subtype") : null;
                String classification = params.containsKey("classification") ? (String) params.get("classification") : null;
                // The "allVersions" key switches the export to all document versions.
                String objectType = params.containsKey("allVersions") ? "Document Versions" : "Documents";

                //check for invalid doctypes
                performDocTypeCheck(params);

                // Runs after performDocTypeCheck, so a wrong type, subtype or classification label
                // fails before any export request.
                result = doExportOperation(objectType, where, columns, nonEditable, headersOnly, source, renditions, type, subtype, classification);

                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                // The csv name rides on the result so processResult can name the output file.
                result.put("csv", csv);
                if (params.containsKey("headersOnly")) {
                    result.put("headersOnly", true);
                }
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported documents.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on documents.");
    }

    /**
     * Perform an operation on relationships.
     * @param action Operation the perform on relationships.
     * @param params THe parameters passed to this method.
     * @return The result from performing the operation.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    protected OperationResult performRelationshipsOperation(Action action, Map<String, Object> params) throws Exception {
        String originalFileName = (String)params.get("csv");

        switch (action) {
            case CREATE:
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.RELATIONSHIPS.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created relationships.");
            case DELETE:
                result = doOperation(Action.DELETE.name(), Item.RELATIONSHIPS.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully deleted relationships.");
            case EXPORT:
                String columns = params.containsKey("columns") ? (String) params.get("columns") : null;
                String where = params.containsKey("where") ? (String) params.get("where") : "";
                // Unlike the document export, these flags use the value's text, so a Boolean false
                // value stays "false".
                String nonEditable = params.containsKey("nonEditable") ? params.get("nonEditable").toString() : "false";
                String headersOnly = params.containsKey("headersOnly") ? params.get("headersOnly").toString() : "false";
                String type = params.containsKey("type") ? (String) params.get("type") : null;
                String subtype = params.containsKey("subtype") ? (String) params.get("subtype") : null;
                String classification = params.containsKey("classification") ? (String) params.get("classification") : null;

                String objectType = "Document Relationships";

                //check for invalid doctypes
                performDocTypeCheck(params);

                // Source files and renditions do not apply here and are sent as empty strings.
                result = doExportOperation(objectType, where, columns, nonEditable, headersOnly, "", "", type, subtype, classification);

                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                result.put("csv", csv);
                if (Boolean.valueOf(headersOnly)) {
                    result.put("headersOnly", true);
                }
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported relationships.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on relationships.");
    }
    
    /**
     * Perform an operation on documents, versions and roles.
     * @param action The operation to perform on the document.
     * @param params The parameters passed to this method including csv, mapping, and options.
     * @return The result of the operation.
     * @throws Exception
     */
    OperationResult performDocRoleVersionOperation(Action action, Map<String, Object> params) throws Exception {
        Map<String, Object> result;
        String originalFileName = (String) params.get("csv");
        switch (action) {
            case CREATE:
                result = doOperation(Action.CREATE.name(), Item.DOCROLEVERSION.name(),  uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params), isUseDocumentMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created documents.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on Documents, Versions, Roles.");
    }

    /**
     * Retrieve the doctype or any doctype subtypes. Along with classifications.
     * @param params the parameters containing (doctype, subtype, classification), we need this to do the initial part of the rest call to retrieve the document, subtype or doctype
     * @throws Exception
     */
    protected void performDocTypeCheck(Map<String, Object> params) throws Exception {
        // Turns the type and subtype labels into keys and checks that each label exists. Matching
        // is exact and case sensitive, and the first match wins.
        String typeKey = null;
        String subtypeKey = null;
        if (params.containsKey("type")) {
            String type = (String) params.get("type");
            //find the appropriate key
            Map<String, Object> result = conn.getDocType(null, null, null);
            Util.checkForErrors(result);
            JSONArray types = (JSONArray) result.get("types");
            for (Object o : types) {
                JSONObject typeObject = (JSONObject) o;
                if (type.equals(typeObject.get("label"))) {
                    typeKey = (String) typeObject.get("value");
                    // Keeps only the text after the last slash. Example: "x/y/z" gives "z". A
                    // value with no slash is kept whole.
                    typeKey = typeKey.substring(typeKey.lastIndexOf("/") + 1);
                    break;
                }
            }

            if (typeKey == null) {
                throw new VDLException(VDLError.INVALID_TYPE, "Invalid Data: Invalid document type specified.");
            }
        }

        if (params.containsKey("subtype")) {
            String subtype = (String) params.get("subtype");
            //find the appropriate key
            Map<String, Object> result = conn.getDocType(typeKey, null, null);
            Util.checkForErrors(result);
            JSONArray subtypes = (JSONArray) result.get("subtypes");
            for (Object o : subtypes) {
                JSONObject typeObject = (JSONObject) o;
                if (subtype.equals(typeObject.get("label"))) {
                    subtypeKey = (String) typeObject.get("value");
                    subtypeKey = subtypeKey.substring(subtypeKey.lastIndexOf("/") + 1);
                    break;
                }
            }

            if (subtypeKey == null) {
                throw new VDLException(VDLError.INVALID_TYPE, "Invalid data: Invalid document subtype specified.");
            }
        }

        // A classification is only checked for existence; its key is not needed afterwards.
        if (params.containsKey("classification")) {
            String classification = (String) params.get("classification");
            //find the appropriate key
            Map<String, Object> result = conn.getDocType(typeKey, subtypeKey, null);
            Util.checkForErrors(result);
            JSONArray classifications = (JSONArray) result.get("classifications");
            for (Object o : classifications) {
                JSONObject typeObject = (JSONObject) o;
                if (classification.equals(typeObject.get("label"))) {
                    return;
                }
            }
            throw new VDLException(VDLError.INVALID_CLASSIFICATION, "Invalid data: Invalid document classification specified.");
        }
    }


    private OperationResult performDocTypeOperation(Action action, Map<String, Object> params) throws Exception {
        Map<String, Object> result;
        switch (action) {
            case EXPORT:
                String type = params.containsKey("type") ? (String) params.get("type") : null;
                String subtype = params.containsKey("subtype") ? (String) params.get("subtype") : null;
                String classification = params.containsKey("classification") ? (String) params.get("classification") : null;

                //check for invalid doctypes
                performDocTypeCheck(params);

                // The doc type export has no where clause or columns, and every flag is "false".
                result = doExportOperation("Document Types", null, null, "false", "false", "false", "false", type, subtype, classification);
                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                result.put("csv", csv);
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported doc types.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on doc types.");
    }

    private OperationResult performRoleOperation(Action action, Map<String, Object> params) throws Exception {
        String originalFileName = (String)params.get("csv");
        switch (action) {
            case DELETE:
                Map<String, Object> result = doOperation(Action.DELETE.name(), Item.ROLE.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully deleted roles.");
            case UPDATE:
                result = doOperation(Action.UPDATE.name(), Item.ROLE.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully updated roles.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on roles.");
    }

    /**
     * Perform an operation on document versions.
     * @param action The operation to perform.
     * @param params The parameters passed to this method.
     * @return The result of performing the operation.
     * @throws Exception
     */
    OperationResult performVersionOperation(Action action, Map<String, Object> params) throws Exception {
        Map<String, Object> result;
        String originalFileName = (String)params.get("csv");
        switch (action) {
            case CREATE:
                result = doOperation(Action.CREATE.name(), Item.VERSION.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params), isUseDocumentMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created document versions.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on versions.");
    }



    /**
     * Perform an operation on document renditions.
     * @param action The operation to perform.
     * @param params The parameters passed to this method.
     * @return The result of performing the operation.
     * @throws Exception
     */
    OperationResult performRenditionOperation(Action action, Map<String, Object> params) throws Exception {
        String originalFileName = (String)params.get("csv");
        switch (action) {
            case CREATE:
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.RENDITION.name(),  uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params), isUseDocumentMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created document renditions.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on renditions.");
    }

    /**
     * Perform a operation on records including the attachments.
     * @param action The operation to perform on records.
     * @param params The parameters passed to this method.
     * @return The result of performing the operation.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private OperationResult performRecordOperation(Action action, Map<String, Object> params) throws Exception {
        String objectType = (String) params.get("objecttype");

        //object metadata, used to check whether attachments are allowed
        Map<String, Object> objectMetadata = conn.getSpecificObjectMetadata(objectType);

        //get a list of locked objects
        Map<String, Object> lockedObjectsMap = conn.getLockedObjects();
        // A missing responseStatus counts as FAILURE, which skips the lock check.
        String status = lockedObjectsMap.containsKey(RESPONSE_STATUS) ? (String) lockedObjectsMap.get(RESPONSE_STATUS) : "FAILURE";

        // The lock check applies only when the locked-object list was returned successfully;
        // otherwise the operation goes ahead.
        if ("SUCCESS".equals(status) && lockedObjectsMap.get("set") != null) {
            JSONArray lockedObjects = (JSONArray) lockedObjectsMap.get("set");
            //check to see if one of the objects is locked
            if (lockedObjects.contains(objectType)){
                throw new VDLException(VDLError.INVALID_DATA, "User does not have permissions for locked object [" + objectType + "].");
            }
        }

        // "idParam" is optional and is passed through to the Vault request.
        String idParam = params.containsKey("idParam") ? (String) params.get("idParam") : null;
        String originalFileName = (String)params.get("csv");


        switch (action) {
            case CREATE:
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.RECORD.name(),  uploadCSV(params), originalFileName, objectType, idParam, uploadMapping(params), elEnabled(params), isUseRecordMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created object records.");
            case DELETE:
                return doDeleteRecordsOperation(objectType, params, originalFileName, idParam);
            case UPDATE:
                result = doOperation(Action.UPDATE.name(), Item.RECORD.name(), uploadCSV(params), originalFileName, objectType, idParam, uploadMapping(params), elEnabled(params), isUseRecordMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully updated object records.");
            case EXPORT:
                String columns = params.containsKey("columns") ? (String) params.get("columns") : null;
                String where = params.containsKey("where") ? (String) params.get("where") : null;
                String nonEditable = params.containsKey("nonEditable") ? "true" : "false";
                String headersOnly = params.containsKey("headersOnly") ? "true" : "false";

                result = doExportOperation(objectType, where, columns, nonEditable, headersOnly, "false", "false", null, null, null);

                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                result.put("csv", csv);
                if (params.containsKey("headersOnly")) {
                   result.put("headersOnly", true);
                }
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported object records.");
            case UPSERT:
                result = doOperation(Action.UPSERT.name(), Item.RECORD.name(), uploadCSV(params), originalFileName, objectType, idParam, uploadMapping(params), elEnabled(params), isUseRecordMigration(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully upserted object records.");
            case CREATE_ATTACHMENTS:
            case DELETE_ATTACHMENTS:

                //check to see if attachments are allowed
                JSONObject object = (JSONObject) objectMetadata.get("object");
                // "allow_attachments" must be a Boolean in the object metadata for this unboxing
                // cast.
                if (!((boolean) object.get("allow_attachments"))) {
                    throw new VDLException(VDLError.INVALID_DATA, "The selected object [" + objectType + "] does not allow attachments");
                }

                // Attachment requests always send field include as off and use no migration mode.
                result = doOperation(action.name(), Item.RECORD.name(), uploadCSV(params), originalFileName, objectType, idParam, uploadMapping(params), false);
                processResult(result);
                if(action == Action.CREATE_ATTACHMENTS) {
                    return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created object attachments.");
                }
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully deleted object attachments.");
            case ASSIGN_ROLES:
            case REMOVE_ROLES:
                result = doOperation(action.name(), Item.RECORD.name(), uploadCSV(params), originalFileName, objectType, idParam, uploadMapping(params), elEnabled(params), isUseRecordMigration(params));
                processResult(result);
                if (action == Action.ASSIGN_ROLES){
                    return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully assign users and groups to roles.");
                }
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully remove users and groups from roles.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on records.");
    }

    /**
     * Only the exact text "Yes" confirms; "yes" or "Y" cancels.
     */
    boolean confirmDeleteRecords(String objectType) {
        System.out.println("Are you sure you wish to delete all records of type " + objectType + "? Type \"Yes\" to continue");
        Scanner in = null;
        String confirm = "";
        try{
            in = new Scanner(System.in);
            confirm = in.nextLine();
            // Closing the Scanner also closes System.in, so standard input cannot be read again in
            // this process.
            in.close();
        } finally {
            if(in != null) {
                in.close();
            }
        }
        return "Yes".equals(confirm);
    }

    OperationResult doDeleteRecordsOperation(String objectType, Map<String, Object> params, String originalFileName, String idParam) throws Exception {
        // The key's presence alone selects delete-all; its value is ignored.
        String deleteAll = (params.containsKey("all")) ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
        boolean bDeleteAll = Boolean.valueOf(deleteAll);

        if ( bDeleteAll ){
            //confirm the delete all
            boolean confirm = confirmDeleteRecords(objectType);
            // A cancelled delete returns before anything is uploaded.
            if ( !confirm ) {
                return new OperationResult(OperationResult.Outcome.CANCELLED, "Delete all operation cancelled.");
            }

        }

        // Delete-all sends no CSV, but a given mapping file is still uploaded. The String
        // deleteAll argument selects the overload that carries it.
        Map<String, Object> result = doOperation(Action.DELETE.name(), Item.RECORD.name(), (bDeleteAll ? null : uploadCSV(params)), originalFileName, objectType, idParam, uploadMapping(params), deleteAll, elEnabled(params));
        processResult(result);
        return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully deleted object records.");
    }

    /**
     * Perform and operation on users.
     * @param action The operation to perform on users.
     * @param params The parameters passed to this method.
     * @return The result of performing the operation.
     * @throws Exception
     */
    OperationResult performUserOperation(Action action, Map<String, Object> params) throws Exception {
        String idParam = params.containsKey("idParam") ? (String) params.get("idParam") : null;
        String originalFileName = (String)params.get("csv");
        switch (action) {
            case CREATE:
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.USER.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created users.");
            case UPDATE:
                result = doOperation(Action.UPDATE.name(), Item.USER.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully updated users.");
            case EXPORT:
                String columns = params.containsKey("columns") ? (String) params.get("columns") : null;
                String where = params.containsKey("where") ? (String) params.get("where") : null;
                String nonEditable = params.containsKey("nonEditable") ? "true" : "false";
                String headersOnly = params.containsKey("headersOnly") ? "true" : "false";

                result = doExportOperation("Users", where, columns, nonEditable, headersOnly, "false", "false", null, null, null);

                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                result.put("csv", csv);
                if (params.containsKey("headersOnly")) {
                    result.put("headersOnly", true);
                }
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported users.");
            case UPSERT:
                result = doOperation(Action.UPSERT.name(), Item.USER.name(), uploadCSV(params), originalFileName, null, idParam, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully upserted users.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on users.");
    }

    OperationResult performGroupOperation(Action action, Map<String, Object> params) throws Exception {
        String idParam = params.containsKey("idParam") ? (String) params.get("idParam") : null;
        String originalFileName = (String)params.get("csv");
        switch (action) {
            case CREATE:
                Map<String, Object> result = doOperation(Action.CREATE.name(), Item.GROUP.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully created groups.");
            case UPDATE:
                result = doOperation(Action.UPDATE.name(), Item.GROUP.name(), uploadCSV(params), originalFileName, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully updated groups.");
            case EXPORT:
                String columns = params.containsKey("columns") ? (String) params.get("columns") : null;
                String nonEditable = params.containsKey("nonEditable") ? "true" : "false";
                String headersOnly = params.containsKey("headersOnly") ? "true" : "false";

                result = doExportOperation("Groups", null, columns, nonEditable, headersOnly, "false", "false", null, null, null);

                String csv = params.containsKey("csv") ? (String) params.get("csv") : null;
                result.put("csv", csv);
                if (params.containsKey("headersOnly")) {
                    result.put("headersOnly", true);
                }
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully exported users.");
            case UPSERT:
                result = doOperation(Action.UPSERT.name(), Item.GROUP.name(), uploadCSV(params), originalFileName, null, idParam, uploadMapping(params), elEnabled(params));
                processResult(result);
                return new OperationResult(OperationResult.Outcome.SUCCESS, "Successfully upserted groups.");
        }
        return new OperationResult(OperationResult.Outcome.FAILURE, VDLError.INVALID_OPERATION, "Invalid operation on groups.");
    }

    /**
     * Upload the CSV to the server.
     * @param params The params passed to this method.
     * @return The location of the CSV on the server.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	String uploadCSV(Map<String, Object> params) throws Exception {
        // A missing or empty csv path fails with MISSING_PARAMETER before any upload.
        String csv = (params.get("csv") == null) ? null : (String) params.get("csv");
        if (!Util.hasValue(csv)) {
            throw new VDLException(VDLError.MISSING_PARAMETER, "Missing parameter 'csv'");
        }
        Map<String, Object> result = conn.vaultLoaderUploadFile(csv, "original");
        Util.checkForErrors(result);
        // The server-side location comes back under "stringValue" and is what the load request
        // refers to.
        String filesystemCSV = (String)result.get("stringValue");
        return filesystemCSV;
    }

    /**
     * Upload the mapping file if the attribute/value is found in the params.
     * @param params The params passed to this method.
     * @return The location of the mapping file on the server or null.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	String uploadMapping(Map<String, Object> params) throws Exception {
        // Mapping is optional; a missing or empty value uploads nothing and returns null.
        String mapping = (params.get("mapping") == null) ? null : (String) params.get("mapping");
        if (!Util.hasValue(mapping)) {
            return null; //mapping not required
        }
        Map<String, Object> result = conn.vaultLoaderUploadFile(mapping, "mapping");
        Util.checkForErrors(result);
        
        String filesystemMapping = (String)result.get("stringValue");
        return filesystemMapping;
    }

    /**
     * Pulls out the includeFields parameter from params.
     * @param params The parameters passed to this method.
     * @return the value after resolving it to a boolean.
     * @throws Exception
     */
    boolean elEnabled(Map<String, Object> params) throws Exception {
        // The value must be a Boolean or absent; any other type throws ClassCastException.
        boolean result = (params.get("includeFields") == null) ? false : ((Boolean) params.get("includeFields")).booleanValue();
        return result;
    }

    /**
     * Pulls out the recordmigrationmode parameter from params.
     * @param params The parameters passed to this method.
     * @return the value after resolving it to a boolean.
     * @throws Exception
     */
    boolean isUseRecordMigration(Map<String, Object> params) throws Exception {
        boolean result = (params.get("recordmigrationmode") == null) ? false : ((Boolean) params.get("recordmigrationmode")).booleanValue();
        return result;
    }

    /**
     * Pulls out the documentmigrationmode parameter from params.
     * @param params The parameters passed to this method.
     * @return the value after resolving it to a boolean.
     * @throws Exception
     */
    boolean isUseDocumentMigration(Map<String, Object> params) throws Exception {
        boolean result = (params.get("documentmigrationmode") == null) ? false : ((Boolean) params.get("documentmigrationmode")).booleanValue();
        return result;
    }

    /**
     * Does the params put in contain the 'idParam' parameter.
     * @param params The parameters passed to this method.
     * @return true or false depending on whether the idParam is available to pull from.
     */
    boolean containsIdParam(Map<String, Object> params) {
        // Checks only for the key, so a null value still counts.
        return params.containsKey("idParam");
    }

    /**
     * Clean out the original file name.
     * @param originalFileName The file name to clean out.
     * @return The cleaned file name.
     */
    String getCleanOriginalFileName(String originalFileName) {
        // Keeps only the last path element. Example: "/data/in/docs.csv" gives "docs.csv". Null,
        // or a root path with no name, gives "".
        if (originalFileName == null) {
            return "";
        }
        Path p = Paths.get(originalFileName).getFileName();
        return p != null ? p.toString() : "";
    }

    /**
     * This method makes the vault loader request. This method allows a method call where there is no object type, and no object id parameter.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param mapping The location of the mapping file on the server.
     * @param elEnabled An EL param for vault loader inner working.
     * @return The results of the call.
     * @throws Exception
     */
    Map<String, Object> doOperation(final String action, final String item, String csv, String originalFileName, String mapping,
                                    final boolean elEnabled) throws Exception {
        // Every overload ends in the eleven-argument form. The shorter forms default deleteAll to
        // "false" and both migration flags to FALSE.
        return doOperation(action, item, csv, originalFileName, (String) null, (String) null, mapping, elEnabled);
    }

    /**
     * This method makes the vault loader request. This method allows a method call where there is object type, and no object id parameter.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param objectType The Vault object type to operation on or null if it is not an object.
     * @param idParam The ID parameter for the operation or null if it is not an object.
     * @param mapping The location of the mapping file on the server.
     * @param elEnabled An EL param for vault loader inner working.
     * @return The results of the call.
     * @throws Exception
     */
    Map<String, Object> doOperation(final String action, final String item, String csv, String originalFileName,
                                    String objectType, String idParam, String mapping, final boolean elEnabled) throws Exception {
        return doOperation(action, item, csv, originalFileName, objectType, idParam, mapping, "false", elEnabled); //delete must be false when called from here
    }


    /**
     * This method makes the vault loader request. This method does not have the deleteall param.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param objectType The Vault object type to operation on or null if it is not an object.
     * @param idParam The ID parameter for the operation or null if it is not an object.
     * @param mapping The location of the mapping file on the server.
     * @param elEnabled An EL param for vault loader inner working.
     * @param useRecordMigration Optional param to tell the vault loader that you want to use recordmigrationmode.
     * @return The results of the call.
     * @throws Exception
     */
    Map<String, Object> doOperation(
            final String action,
            final String item,
            String csv,
            String originalFileName,
            String objectType,
            String idParam,
            String mapping,
            final boolean elEnabled,
            final Boolean useRecordMigration) throws Exception {
        // Record migration form; document migration is always off.
        return doOperation(
            action,
            item,
            csv,
            originalFileName,
            objectType,
            idParam,
            mapping,
            "false",
            elEnabled,
            useRecordMigration,
            Boolean.FALSE);
    }

    /**
     * This method makes the vault loader request. This method does not have the deleteall param.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param mapping The location of the mapping file on the server.
     * @param elEnabled An EL param for vault loader inner working.
     * @param useDocumentMigration Optional param to tell the vault loader that you want to use documentmigrationmode.
     * @return The results of the call.
     * @throws Exception
     */
    Map<String, Object> doOperation(
            final String action,
            final String item,
            String csv,
            String originalFileName,
            String mapping,
            final boolean elEnabled,
            final Boolean useDocumentMigration) throws Exception {
        // Document migration form with no object type or id parameter; record migration is always
        // off.
        return doOperation(
                action,
                item,
                csv,
                originalFileName,
                (String) null,
                (String) null,
                mapping,
                "false",
                elEnabled,
                Boolean.FALSE,
                useDocumentMigration);
    }
    
    /**
     * This method makes the vault loader request. This method has the deleteall param.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param objectType The Vault object type to operation on or null if it is not an object.
     * @param idParam The ID parameter for the operation or null if it is not an object.
     * @param mapping The location of the mapping file on the server.
     * @param deleteAll If deleting all records or not.
     * @param elEnabled An EL param for vault loader inner working.
     * @return The results of the call.
     * @throws Exception
     */
    Map<String, Object> doOperation(final String action,
                                    final String item,
                                    final String csv,
                                    final String originalFileName,
                                    final String objectType,
                                    final String idParam,
                                    final String mapping,
                                    final String deleteAll,
                                    final boolean elEnabled) throws Exception {
        // Delete-all form; both migration modes are off.
        return doOperation(
                action,
                item,
                csv,
                originalFileName,
                objectType,
                idParam,
                mapping,
                deleteAll,
                elEnabled,
                Boolean.FALSE,
                Boolean.FALSE);
    }

    /**
     * This method makes the vault loader request. This method allows for many params.
     * @param action The action to perform.
     * @param item The item to perform action on.
     * @param csv The location of the CSV on the server or null if deleting all.
     * @param originalFileName The original file name to be cleaned upon where the load was run from.
     * @param objectType The Vault object type to operation on or null if it is not an object.
     * @param idParam The ID parameter for the operation or null if it is not an object.
     * @param mapping The location of the mapping file on the server.
     * @param deleteAll If deleting all records or not.
     * @param elEnabled An EL param for vault loader inner working.
     * @param useRecordMigration Optional param to tell the vault loader that you want to use recordmigrationmode.
     * @param useDocumentMigration Optional param to tell the vault loader that you want to use documentmigrationmode.
     * @return The results of the call.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> doOperation(final String action,
                                    final String item,
                                    final String csv,
                                    final String originalFileName,
                                    final String objectType,
                                    final String idParam,
                                    final String mapping,
                                    final String deleteAll,
                                    final boolean elEnabled,
                                    final Boolean useRecordMigration,
                                    final Boolean useDocumentMigration) throws Exception {

        // Only the action is checked here; item and the other values go to the request as given.
        if (!Util.hasValue(action)) {
            throw new VDLException(VDLError.MISSING_PARAMETER, "Missing parameter 'action'");
        }
        
        // Only the base name of the local CSV is sent, never its directories.
        String cleanOriginalFileName = getCleanOriginalFileName(originalFileName);

        InputStream is = conn.vaultLoaderRequest(action, item, csv, cleanOriginalFileName, objectType, idParam, mapping, deleteAll,
                                elEnabled, useRecordMigration, useDocumentMigration);
        Map<String, Object> result;
        try {
        	result = readStream(is);
        } catch (Exception e) {
        	LOGGER.error("Exception occurred in reading stream", e);
        	throw e;
        }
        // Runs on the parsed response, which is null if the stream held no JSON object.
        Util.checkForErrors(result);

        return result;
    }

    /**
     * This method makes the vault loader request for export.
     * @param objectType The Vault object type to operation on or null if it is not an object.
     * @param where The where portion of the VQL query or null.
     * @param columns The columns portion of the VQL query to retrieve.
     * @param nonEditable Whether to use nonEditable fields in the query or not.
     * @param headersOnly Whether to return headers only.
     * @param source Whether to return the source file used for the import.
     * @param renditions Whether to return the renditions.
     * @param type Doc type.
     * @param subtype Doc sub-type.
     * @param classification Doc classification.
     * @return The result parsed from the stream retrieved from the server.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> doExportOperation(
                                    final String objectType,
                                    String where,
                                    String columns,
                                    String nonEditable,
                                    String headersOnly,
                                    String source,
                                    String renditions,
                                    String type,
                                    String subtype,
                                    String classification) throws Exception {

        // Same reading and error check as doOperation, but with no action check.
        InputStream is = conn.vaultLoaderExport(objectType, where, columns, nonEditable, headersOnly, source, renditions, type, subtype, classification);
        Map<String, Object> result;
        try {
            result = readStream(is);
        } catch (Exception e) {
            LOGGER.error("Exception occurred in reading stream", e);
            throw e;
        }
        Util.checkForErrors(result);

        return result;
    }

    /**
     * Accept the incoming message as a JSON string.
     * @param is The stream to read from.
     * @return The parsed result, or null if none was found.
     * @throws Exception
     */
    Map<String, Object> readStream(InputStream is) throws Exception {
        // Reads until a chunk yields a parsed JSON object or the stream ends. Returns null if the
        // stream ends first. Chunks before the JSON are printed by processLine.
        Map<String, Object> result = null;
        do {
            // A new zero-filled buffer is needed on each pass because getString stops at the first
            // zero byte. If the buffer were reused, a short read would also decode bytes left over
            // from the previous read.
            byte[] bytes = new byte[1024];
            int readN = is.read(bytes);
            if (readN > 0) {
                String line = getString(bytes);
                result = processLine(line, is);
            }
            // A read that returns zero neither breaks the loop nor parses anything, so reading
            // simply continues.
            if (readN == -1 || result != null) {
                break;
            }
        } while (true);

        return result;
    }

    /**
     * Attempt to parse the line as JSON.
     * @param line The string line to parse as JSON.
     * @param is The stream to use to read from.
     * @return The parsed results.
     * @throws Exception
     */
    @SuppressWarnings({"unchecked"})
    Map<String,Object> processLine(String line, InputStream is) throws Exception {
        // Counts braces so that a JSON object split across several 1024-byte reads is joined
        // before parsing. Braces are counted wherever they appear in the text. Example: "Loading
        // {"a":{"b":1}}" has two opening and two closing braces, so the count is already zero and
        // no further read is made.
        Map<String, Object> result = null;
        int readN = 0;
        int bracketTracker = numOccurrences(line, "{");

        // A chunk with no opening brace is treated as plain console text and printed, and null is
        // returned so that readStream keeps reading.
        if( bracketTracker > 0 ){
            bracketTracker = bracketTracker - numOccurrences(line, "}");

            // Keeps reading while the braces are unbalanced. The loop also stops when a read
            // returns zero or -1; the count then stays non-zero and the joined text is printed
            // instead of parsed.
            while(bracketTracker != 0){

                byte[] bytes = new byte[1024];
                readN = read(is, bytes);
                if (readN <= 0) {
                    break;
                }
                String more = getString(bytes);

                line += more;
                bracketTracker = bracketTracker + numOccurrences(more, "{");
                bracketTracker = bracketTracker - numOccurrences(more, "}");

            }

            if(bracketTracker == 0){
                // Anything the server sends before the first brace is progress text and is printed
                // as is. After a successful parse, text after the last closing brace is not
                // printed.
                String beforeStartBracket = line.substring(0, line.indexOf("{"));
                print(beforeStartBracket);
                // The JSON runs from the first opening brace to the last closing brace inclusive,
                // so surrounding text never reaches the parser.
                String jsonToDeserialize = line.substring(line.indexOf("{"), (line.lastIndexOf("}")+1));

                JSONParser parser = new JSONParser();
                try{
                    result = (Map<String, Object>) parser.parse(jsonToDeserialize);
                } catch (Exception e) {
                    LOGGER.warn("Unable to parse JSON " + jsonToDeserialize, e);
                    print(jsonToDeserialize);
                    String afterClosingBracket = line.substring(line.lastIndexOf("}")+1);
                    print(afterClosingBracket);
                }
            } else {
                print(line);
            }
        }
        else{
            print(line);
        }

        return result;
    }

    /**
     * Abstracts out the system print.
     * @param line The line to print.
     */
    void print(String line) {
        System.out.print(line);
    }

    /**
     * Abstracts out reading from the stream.
     * @param is The stream to read from.
     * @param bytes The byte array to read into.
     * @return The number of bytes read, or -1 at the end of the stream.
     * @throws IOException
     */
    int read(InputStream is, byte[] bytes) throws IOException {
        return is.read(bytes);
    }

    /**
     * This returns the number of times that a character appears in a str string.
     * @param str The string to check for the occurrences of a string.
     * @param c The string for which to check occurrences.
     * @return The number of occurrences.
     */
    private int numOccurrences(String str, String c){
        // Counts by how much the string shrinks when c is removed. This equals the number of
        // occurrences only because callers pass one-character strings. Example: "{a{b}" with "{"
        // gives 5 - 3 = 2.
        return str.length() - (str.replace(c, "")).length();
    }

    /**
     * The bytes turned into a string.
     * @param data The bytes to turn into a string.
     * @return The string value of the bytes.
     * @throws UnsupportedEncodingException
     */
    String getString(byte[] data) throws UnsupportedEncodingException {
        int size = 0;

        // Decodes only up to the first zero byte, which marks where the read stopped in a fresh
        // buffer. Example: a 300-byte read into a 1024-byte array decodes bytes 0 to 299.
        while(size < data.length && data[size] != 0) {
            size++;
        }

        return new String(data, 0, size, "UTF-8");
    }

    /**
     * This processes the result after getting the job ID and then utilities polling the job until there is a download.
     * @param result The result so far which comes back with basic information.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    void processResult(Map<String,Object> result) throws Exception {
        // A non-empty responseMessage is shown as a warning but does not stop processing.
        String responseMessage = (String) result.get("responseMessage");
        if (responseMessage != null && responseMessage.length() > 0) {
            print("Warning: " + responseMessage + "\n");
            print("Loading...\n");
        }
        JSONObject job = (JSONObject) result.get("data");
        // The job id must be a Long, as json-simple parses integer values; any other type fails
        // the cast.
        Long jobId = (Long) job.get("id");

        // In async mode the job is only submitted and its id printed. Logs are fetched later
        // through the job results command.
        if (asyncMode) {
            print("Job " + String.valueOf(jobId) +" submitted.\n");
        } else {

            //close the session
            ((VaultApiConnection) conn).setSessionId(null); //explicitly close it on this end
            conn.open(); // reauth

            // The csv name and the headersOnly flag must be read before result is replaced by the
            // poll result, which does not carry them.
            String csv = (String) result.get("csv");
            boolean headersOnly = result.containsKey("headersOnly");

            result = pollJobForDownload(jobId);

            processSuccessAndFailure(result, jobId, csv, headersOnly, false);
        }
    }

    /**
     * This utility will poll the job until there is something to download.
     * @param jobId The ID of the Job to retrieve.
     * @return The details of the job as a map.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    Map<String, Object> pollJobForDownload(final Long jobId) throws Exception {
        Map<String, Object> result = Util.pollJobForDownload(conn, jobId, true);
        return result;
    }

    /**
     * Proccess the response for a success or failure response.
     * @param result The result so far which is basic information.
     * @param jobId The job ID to return.
     * @param csv The CSV to check.
     * @param headersOnly Whether to return headers only or not.
     * @param includeJobSummary Whether to also write the job summary.
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    void processSuccessAndFailure(Map<String,Object> result, Long jobId, String csv, boolean headersOnly, boolean includeJobSummary) throws Exception {
        JSONObject job = (JSONObject) result.get("data");
        // Logs are written only for a completed job; otherwise this fails with INVALID_OPERATION.
        if (!Util.isJobComplete(job, true)) {
            throw new VDLException(VDLError.INVALID_OPERATION, "Error: Job " + jobId + " has not completed.");
        }

        // Both counters must be Long values in the job data, or the cast fails.
        Long numSuccesses = (Long) job.get(NUM_SUCCESSES_KEY);
        Long numFailures = (Long) job.get(NUM_FAILURES_KEY);
        // Success logs are also fetched for a headers-only export, which can complete with zero
        // successes but still produces a file.
        if (numSuccesses > 0L || headersOnly) {
            List<String> successLogNames = (List<String>) job.get("successLogNames");
            for (String successLogName: successLogNames) {
                // The user's csv name is used only when it is given and there is exactly one
                // success log. Otherwise each log is saved under its own base name. Example: csv
                // "out.csv" with two success logs writes two files named after the logs.
                String successOutputName = (!Util.hasValue(csv) || successLogNames.size() != 1) ? getCleanOriginalFileName(successLogName) : csv;
                writeLog(successLogName, successOutputName, String.valueOf(jobId));
            }
        }

        // The failure log is fetched when failures are counted or when the status is exactly
        // "Errors Encountered", even if numFailures is zero.
        if (numFailures > 0L || job.get("status").equals( "Errors Encountered")) {
            String failureLogName = (String) job.get("failureLogName");
            writeLog(failureLogName, String.valueOf(jobId));

            print("Errors Encountered while processing Job " + jobId);
        }

        // Only the job results command asks for the summary file; processResult passes false.
        if (includeJobSummary) {
            String jobSummary = (String) job.get("summaryName");
            writeLog(jobSummary, String.valueOf(jobId));
        }
    }

    /**
     * This method is used to write a log file from the server to the log file system based on its current path.
     * @param logName The server side log file name to retrieve.
     * @param jobId The server side job ID to retrieve the log file for.
     * @throws Exception
     */
    void writeLog(String logName, String jobId) throws Exception {
        // Saves the log under the base name of its server path.
        writeLog(logName, getCleanOriginalFileName(logName), jobId);
    }

    /**
     * This method is used to write a log file from the server to the log file system based on its current path.
     * @param logName The server side log file name to retrieve.
     * @param saveAs The file name to save it.
     * @param jobId The server side job ID to retrieve the log file for.
     * @throws Exception
     */
    void writeLog(final String logName, final String saveAs, final String jobId) throws Exception {
        // Files are created relative to the working directory, under the name given. An existing
        // file with the same name is truncated and overwritten.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = conn.retrieveFile(logName, jobId);
            fos = createFileAndOutputStream(saveAs);
            IOUtils.copy(is, fos);
            // The stream is closed here so that a close failure is reported as FILE_IO. Closing it
            // again in finally has no effect for FileOutputStream.
            fos.close();
        } catch (IOException e) {
            LOGGER.warn("Write operation failed", e);
            // Only IOException is turned into a FILE_IO error. Any other exception from the
            // connection propagates unchanged.
            throw new VDLException(VDLError.FILE_IO, "Write operation failed: " + e.getMessage());
        } finally {
            if (is != null) {
                is.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * This method creates a file and returns the opened FileOutputStream.
     * @param saveAs The name of the file to create.
     * @return An open FileOutputStream.
     * @throws IOException
     */
    FileOutputStream createFileAndOutputStream(String saveAs) throws IOException {
        File file = new File(saveAs);
        // The return value of createNewFile is ignored; the FileOutputStream constructor creates
        // or truncates the file either way.
        file.createNewFile();
        return new FileOutputStream(file);
    }
}
