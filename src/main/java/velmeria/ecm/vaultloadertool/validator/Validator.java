package velmeria.ecm.vaultloadertool.validator;

import com.opencsv.exceptions.CsvException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.client.FtpClient;
import velmeria.ecm.vaultloadertool.config.Configuration;
import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.util.Util;

/**
 * Validates files and the metadata used to map to an input file, before the
 * import is ran to check for any missing metadata or files. Outputs to console
 * the results of the validation and also generates a file. CSV parsing provided
 * by opencsv library.
 */
public class Validator {
	/*
	 * Contains username, password, or VDNS used to run the tool
	 */
	protected Configuration config;
	/*
	 * The connection to the Vault via SDK
	 */
	protected VaultConnection conn;
	/*
	 * A representation of the input file where each row of the input file is mapped to a
	 * Map with a key column header mapped to values.
	 */
	protected List<Map<String, Object>> records;
	/*
	 * The readable validation file generated
	 */
	private File validationFile;
	/*
	 * The default validation file name
	 */
	private static final String validationFileName = "validation_report";
	/*
	 * The file extension for the validation file generated
	 */
	private static final String validationFileExt = ".txt";
	/*
	 * The final file name of the validation file generated (default file name + current date)
	 */
	private String validationFileNameFull;
	/*
	 * Utility to write to the validation file
	 */
	private OutputStreamWriter validationFileWriter;
	/*
	 * The current date
	 */
	private String currentDate = Util.currentDate();
	/*
	 * These strings represent the system attributes, mapped to the column header used for those fields in the
	 * input file. These fields are mapped to the actual system attribute names, if the default column names
	 * are not used (example: if 'filname' is used for the 'file' field as a column header instead).
	 */
	protected String fileHeader = "file";
	protected String typeHeader = "type__v";
	protected String subtypeHeader = "subtype__v";
	protected String classificationHeader = "classification__v";
	/*
	 * The String value used to identify doctypes in the MDL API
	 */
	private static final String DOCTYPE_VALUE = "Doctype";
	/*
	 * The log utility
	 */
	private final static Logger LOGGER = Logger.getLogger(Validator.class);
	/*
	 * The total number of errors encountered while validating
	 */
	private int errorCount = 0;

	/**
	 * Constructor to run the validation.
	 * @param inputFile - the input file with the content to import and values for each document field
	 * @param mappingFile - the mapping file with custom column headers (optional)
	 * @param outputFile - the path of the validation report file (optional)
	 * @throws VDLException if there was an error setting up the validator
	 */
	public Validator(File inputFile, File mappingFile, String outputFile) throws VDLException {
		try {
			// The input file is read before the configuration is loaded. A missing input file
			// raises a VDLException that passes through unchanged, while IO and CSV failures
			// become UNEXPECTED_ERROR.
			readFile(inputFile, mappingFile);
			setupOutputFile(outputFile);
			this.config = Configuration.getInstance();
			this.conn = config.getConnection();
		} catch (IOException ex) {
			LOGGER.error("Error setting up validator.", ex);
			throw new VDLException(VDLError.UNEXPECTED_ERROR);
		} catch (CsvException ex) {
			LOGGER.error("Error setting up validator.", ex);
			throw new VDLException(VDLError.UNEXPECTED_ERROR);
		}
	}
	
	/**
	 * Creates a validator without reading any input file or connection
	 */
	public Validator() {
	}

	/**
	 * Reads the file, generates the records list from the file and resolves
	 * the column headers from the mapping file
	 *
	 * @param inputFile - the file to read
	 * @param mappingFile - the mapping file with custom column headers
	 * @throws VDLException if the file does not exist 
	 * @throws IOException if there was an Exception reading the file
	 * @throws CsvException if there was an Exception parsing the file
	 */
	private void readFile(File inputFile, File mappingFile) throws VDLException, IOException, CsvException {
		if (!inputFile.exists()) {
			throw new VDLException(VDLError.FILE_DOES_NOT_EXIST, "Could not find file " + inputFile.getAbsolutePath());
		}
		byte[] encoded = Files.readAllBytes(Paths.get(inputFile.getPath()));
		// File bytes are always decoded as UTF-8, whatever the platform default.
		String csvContent = new String(encoded, "UTF-8");
		records = Util.readAll(csvContent);
		processColumnHeaders(mappingFile);
	}

	/**
	 * Read mapping file and resolve if necessary the values for 'file', 'type', 'subtype', 'classification'
	 * that could be mapped to different column headers in the input file
	 * 
	 * @param mappingFile - the mapping file
	 */
	private void processColumnHeaders(File mappingFile) {
		Map<String, String> columnMapping = null;
		//Reading in the mapping file for custom column headers
		if (mappingFile != null && mappingFile.exists()) {
			try {
				columnMapping = Util.readMapping(mappingFile);
			} catch (IOException ex) {
				LOGGER.error("Error reading mapping file.", ex);
				// An unreadable mapping file is logged and treated as empty, so the default
				// headers stay in effect.
				columnMapping = new HashMap<>();
			}
		} else {
			columnMapping = new HashMap<>();
		}

		// Headers are taken from the first row, so at least one data row is required.
		Set<String> columnHeaders = records.get(0).keySet();
		//Mapping the actual system attributes to the column headers used for those
		//attributes in the input file
		for (String columnHeader : columnHeaders) {
			String mappedColumnHeader;
			// Mapping keys are input-file headers and values are system attribute names. Values
			// other than the four handled here are ignored. If two headers map to the same
			// attribute, the later one in key-set order wins.
			if ((mappedColumnHeader = columnMapping.get(columnHeader)) != null) {
				if ("file".equals(mappedColumnHeader)) {
					this.fileHeader = columnHeader;
				} else if ("type__v".equals(mappedColumnHeader)) {
					this.typeHeader = columnHeader;
				} else if ("subtype__v".equals(mappedColumnHeader)) {
					this.subtypeHeader = columnHeader;
				} else if ("classification__v".equals(mappedColumnHeader)) {
					this.classificationHeader = columnHeader;
				}
			}
		}
	}

	/**
	 * Sets the validation report file path if one is given
	 * 
	 * @param outputFile
	 */
	private void setupOutputFile(String outputFile) {
		// With no path given, the name is left null and a dated default is chosen on the first
		// write.
		if (!Util.hasValue(outputFile)) {
			return;
		}
		this.validationFileNameFull = outputFile;
	}

	private Map<String, Doctype> validDoctypes = null;
	/**
	 * Status codes returned by validateDoctype.
	 */
	private static final int VALID_DOCTYPE = 0;
	private static final int NONEXISTENT_DOCTYPE = -1; 
	private static final int MISSING_CHILD = -2;

	/**
	 * Ensures the doctypes used in this file are valid doctypes and map to actual
	 * doctypes in Vault. This includes repetitive doctypes.
	 *
	 * @return Error messages associated with invalid doctypes
	 * @throws IOException
	 */
	public Map<String, ErrorMessage> validateDoctypes() throws IOException {
		
		//Initialize result map (retaining insertion order)
		Map<String, ErrorMessage> errorList = new LinkedHashMap<>();
		
		//Check if file contains the type column
		if (!records.get(0).containsKey(typeHeader)) {
			// A file without the type column skips doctype validation and makes no Vault call.
			return errorList;
		}

		printToConsole("Validating Document Types...");

		//Retrieve all doctypes that have been defined in Vault
		try {
			Map<String, Object> result = conn.mdlDescribe(DOCTYPE_VALUE, null);
			// A non-SUCCESS response is only logged. The result is still processed, and if it
			// cannot be processed the catch below handles it.
			if (!"SUCCESS".equals(result.get("responseStatus"))) {
				LOGGER.warn("Failure in retrieving doctypes. Response message: " + result.get("responseMessage"));
			}
			this.validDoctypes = processDoctypes(result);
			
		} catch (Exception ex) {
			LOGGER.error("Error in retrieving doctypes.", ex);
			return errorList;
		}

		//Gather input doctypes and ensure they all actually exist in vault
		for (Map<String, Object> record : records) {
			//Type value
			String doctypeValue;
			if (!Util.hasValue(doctypeValue = (String) record.get(typeHeader))) {
				continue;
			}
			StringBuilder doctypeSB = new StringBuilder(doctypeValue);
			//Subtype value
			String subtypeValue;
			// A classification is only added to the key when a subtype is present. A row with a
			// classification but no subtype is checked as the type alone.
			if (Util.hasValue(subtypeValue = (String) record.get(subtypeHeader))) {
				doctypeSB.append(" > " + subtypeValue);
				//Classification value
				String classificationValue;
				if (Util.hasValue(classificationValue = (String) record.get(classificationHeader))) {
					doctypeSB.append(" > " + classificationValue);
				}
			}
			String doctype = doctypeSB.toString();
			// Only doctypes already in error are counted here. A valid doctype is looked up again
			// on each row, which is a local map lookup and not a Vault call.
			if (errorList.containsKey(doctype)) {
				errorList.get(doctype).occurrences++;
				continue;
			}
			
			int doctypeStatus = validateDoctype(doctype);
			if (doctypeStatus == NONEXISTENT_DOCTYPE) {
				errorList.put(doctype, new ErrorMessage("Doctype Does Not Exist: " + doctype + " does not exist", 1));
			} else if (doctypeStatus == MISSING_CHILD) {
				// A key containing ">" already names a subtype, so the level that is missing is
				// the classification.
				if (doctype.contains(">")) {
					errorList.put(doctype, new ErrorMessage("Missing Classification for Subtype: " + doctype, 1));
				} else {
					errorList.put(doctype, new ErrorMessage("Missing Subtype for Type: " + doctype, 1));
				}
			}
		}

		printErrorMessagesWithOccurrences(errorList.values());
		// errorCount adds one per distinct error entry, not per occurrence.
		this.errorCount += errorList.size();
		
		return errorList;
	}
	
	/**
	 * Model of a Doctype. Stores its child doctypes, if it has any.
	 */
	protected class Doctype {
		String name;
		List<Doctype> children;
		
		public Doctype(String name) {
			this.children = new ArrayList<>();
			this.name = name;
		}
		
		public void addChild(Doctype doctype) {
			this.children.add(doctype);
		}
		
		@Override
		public String toString() {
			return this.name;
		}
	}
	
	/**
	 * Takes a result from the MDL Read call and processes it into a map of distinct doctypes.
	 * Constructs a separate Doctype object for every distinct doctype already maintaining
	 * parent-child relationships in case hierarchy needs to be checked.
	 * 
	 * @param result - Result from MDL Read
	 * @return A map of distinct doctypes with keys in the format actually used in input files:
	 * ie for any subtypes: type > subtype
	 * ie for any classifications: type > subtype > classification
	 */
	protected Map<String, Doctype> processDoctypes(Map<String, Object> result) {
		Map<String, String> nameToLabel = new HashMap<>();
		Map<String, Doctype> doctypes = new LinkedHashMap<>();
		
		//Populate the doctypes map with a key being the label for doctypes mapped
		//to the corresponding Doctype object which stores information including the name
		
		//Each doctype entry in the JSONArray is expected to have its parent before the child
		JSONArray collection = (JSONArray) result.get("collection");
		for (Object o : collection) {
			JSONObject jo = (JSONObject) o;
			String name = (String) jo.get("name");
			String label = (String) jo.get("label");
			
			// Names are expected to hold at least one dot. The first segment is dropped, so
			// "A.b.c" gives split ["b","c"], and the last element is this entry's own name.
			String[] rawSplit = name.split("\\.");
			String[] split = new String[rawSplit.length-1];
			for (int i=0; i<split.length; i++) {
				split[i] = rawSplit[i+1];
			}
			int splitLength = split.length;
			
			//Keep only the first label seen for each name
			if (!nameToLabel.containsKey(split[splitLength-1])) {
				nameToLabel.put(split[splitLength-1], label);
			}
			
			//Populate the map with the doctype (label) mapped to a 'Doctype' object
			StringBuilder parentName = new StringBuilder();
			// A nested entry's key is built from the labels of its ancestors. For split ["b","c"]
			// with b labelled "Type B" and this label "Sub C", the parent key is "Type B" and this
			// key becomes "Type B > Sub C". Input rows are written in this same form.
			if (splitLength > 1) {
				for (int i=0; i<splitLength-1; i++) {
					parentName.append(nameToLabel.get(split[i]));
					if (i != splitLength-2) {
						parentName.append(" > ");
					}
				}
				// The lookup only finds the parent if its entry came earlier in the collection,
				// because both the parent's label and its Doctype must already be recorded.
				Doctype parentDoctype = doctypes.get(parentName.toString());
				label = parentName + " > " + label;
				Doctype doctype = new Doctype(name);
				// Children are linked to the parent Doctype, so validateDoctype can tell that a
				// parent used alone needs a further level.
				parentDoctype.addChild(doctype);
				doctypes.put(label, doctype);
			} else {
				doctypes.put(label, new Doctype(name));
			}
		}
		return doctypes;
	}
	
	private int validateDoctype(String doctypeKey) {
		if (!validDoctypes.containsKey(doctypeKey)) {
			return NONEXISTENT_DOCTYPE;
		} else {
			Doctype doctype = validDoctypes.get(doctypeKey);
			// A doctype that has children cannot be used on its own. The row must name the next
			// level down, either a subtype or a classification.
			if (!doctype.children.isEmpty()) {
				return MISSING_CHILD;
			}
		}
		return VALID_DOCTYPE;
	}

	/**
	 * Ensures the VOF object Id fields and objects used in this file are valid
	 * objects that exist in Vault with the specified id. This includes repetitive
	 * VOF id's, and all values within those columns.
	 *
	 * @return Error messages associated with all VOF fields
	 * @throws Exception
	 */
	public Map<String, ErrorMessage> validateObjects() throws Exception {
		
		printToConsole("Validating Objects...");

		Map<String, ErrorMessage> errors = new HashMap<>();

		//Get all VOF objects from Vault
		List<String> objects = conn.getObjects();

		//Get all the column headers
		Set<String> columnHeaders = records.get(0).keySet();
		
		//Keep track of the 'base' VOF fields and the number of times each column is repeated
		Map<String, Map<String, Integer>> vofFieldsRecorded = new HashMap<>();

		//For each column header, check that it exists as a VOF field in vault
		//and check that all values for that object field correspond to actual
		//object records
		for (String columnHeader : columnHeaders) {
			if (isVOFObjectId(columnHeader, objects)) {
				recordVofField(columnHeader, vofFieldsRecorded);
				// Errors are merged by key. Object errors are keyed by column plus value and
				// duplicate-column errors by column alone.
				errors.putAll(performVOFObjectValidation(columnHeader));
			} else if (isVOFLookup(columnHeader, objects)) {
				recordVofField(columnHeader, vofFieldsRecorded);
				errors.putAll(performVOFLookupValidation(columnHeader));
			}
		}
		//Check for repetitious VOF fields
		errors.putAll(performDuplicateColumnValidation(vofFieldsRecorded));

		return errors;
	}

	/**
	 * Stores VOF fields and the number of times this field appears in this file
	 * 
	 * @param columnHeader        - the VOF field
	 * @param vofFieldsRecorded   - a map of VOF fields mapped to a map which contains 
	 *                            the field and an int for the number of times that field appears
	 */
	private void recordVofField(String columnHeader, Map<String, Map<String, Integer>> vofFieldsRecorded) {
		// Id columns and lookup columns for the same object share one key. For example,
		// "product__v" and "product__v.name__v" are both recorded under "product__v".
		String vofObject = columnHeader.contains(".") ? columnHeader.split("\\.")[0] : columnHeader;
		Map<String, Integer> vofObjectColumns = (vofFieldsRecorded.containsKey(vofObject)) 
				? vofFieldsRecorded.get(vofObject) : new HashMap<>();
		if (vofObjectColumns.containsKey(columnHeader)) {
			vofObjectColumns.put(columnHeader, vofObjectColumns.get(columnHeader)+1);
		} else {
			vofObjectColumns.put(columnHeader, 1);
		}
		vofFieldsRecorded.put(vofObject, vofObjectColumns);
	}

	/**
	 * Checks if a given column is labeled with the VOF object id
	 * 
	 * @param columnHeader - the column name to check
	 * @param objects      - the list of objects
	 * @return true if the given column corresponds to an object id column
	 */
	private boolean isVOFObjectId(String columnHeader, List<String> objects) {
		return objects.contains(columnHeader);
	}

	/**
	 * Method to perform validation of a VOF object ID. Stores error messages if
	 * invalid object records are encountered.
	 * 
	 * @param vofObjectId -  the VOF object id columns
	 * @return a map with column names mapped to error messages with failure counts
	 * @throws Exception
	 */
	private Map<String, ErrorMessage> performVOFObjectValidation(String vofObjectId) throws Exception {
		Map<String, ErrorMessage> errors = new HashMap<>();

		Set<String> validVofRecordIds = new HashSet<String>();
		Set<String> invalidVofRecordIds = new HashSet<String>();

		for (Map<String, Object> record : records) {
			String vofRecordId;
			if (!Util.hasValue(vofRecordId = (String) record.get(vofObjectId))) {
				continue;
			}
			// The key includes the column, so the same value in two different columns is checked
			// separately. Each distinct key causes at most one Vault call, and later repeats are
			// answered from the two sets.
			String vofRecordKey = vofObjectId + "." + vofRecordId;
			if (validVofRecordIds.contains(vofRecordKey)) {
				continue;
			}
			// A repeat of a value already found invalid only increases the occurrences of the
			// existing error.
			if (invalidVofRecordIds.contains(vofRecordKey)) {
				recordInvalidVofValue(vofRecordKey, vofRecordId, vofObjectId, errors);
				continue;
			}
			Map<String, Object> vofRecord = getVofRecord(vofObjectId, vofRecordId);
			String status = (String) vofRecord.get("responseStatus");
			if (!"SUCCESS".equals(status)) {
				recordInvalidVofValue(vofRecordKey, vofRecordId, vofObjectId, errors);
				invalidVofRecordIds.add(vofRecordKey);
				continue;
			}
			validVofRecordIds.add(vofRecordKey);
		}
		
		printErrorMessagesWithOccurrences(errors.values());
		this.errorCount += errors.size();
		
		return errors;
	}

	/**
	 * Retrieve the VOF Record
	 * 
	 * @param vofObjectId - the VOF object id
	 * @param vofRecordId - the record id of the object
	 * @return the record
	 * @throws Exception
	 */
	protected Map<String, Object> getVofRecord(String vofObjectId, String vofRecordId) throws Exception {
		return conn.getVofRecord(vofObjectId, vofRecordId);
	}

	/**
	 * Checks whether a column header is a VOF lookup field
	 * 
	 * @param columnHeader - The column header to check
	 * @param objects      - the list of VOF objects in Vault
	 * @return true if it is valid
	 */
	private boolean isVOFLookup(String columnHeader, List<String> objects) {
		if (columnHeader.contains(".")) {
			String[] split = columnHeader.split("\\.");
			// Only a header of the form object.field with exactly one dot counts as a lookup.
			// "a.b.c" is not treated as one.
			if (split.length == 2) {
				return objects.contains(split[0]);
			}
		}
		return false;
	}

	/**
	 * Performs VOF lookup validation
	 * 
	 * @param vofObjectIdAndField - the column header for the lookup
	 * @return a map with column names mapped to error messages with failure counts
	 * @throws Exception
	 */
	private Map<String, ErrorMessage> performVOFLookupValidation(String vofObjectIdAndField) throws Exception {
		String[] split = vofObjectIdAndField.split("\\.");
		String vofObjectId = split[0];
		String vofField = split[1];
		
		Map<String, ErrorMessage> errors = new HashMap<>();

		Set<String> validVofFieldIds = new HashSet<String>();
		Set<String> invalidVofFieldIds = new HashSet<String>();

		for (Map<String, Object> record : records) {
			String vofFieldId;
			if (!Util.hasValue(vofFieldId = (String) record.get(vofObjectIdAndField))) {
				continue;
			}
			String vofRecordKey = vofObjectIdAndField + "." + vofFieldId;
			if (validVofFieldIds.contains(vofRecordKey)) {
				continue;
			}
			if (invalidVofFieldIds.contains(vofRecordKey)) {
				recordInvalidVofLookup(vofRecordKey, vofFieldId, vofObjectIdAndField, errors);
				continue;
			}
			Map<String, Object> vqlResponse = executeVQL(vofObjectId, vofField, vofFieldId);
			String status = (String) vqlResponse.get("responseStatus");
			// A lookup is valid when the query succeeds and returns at least one row. More than
			// one match is still accepted.
			if ("SUCCESS".equals(status) && !((JSONArray) vqlResponse.get("data")).isEmpty()) {
				validVofFieldIds.add(vofRecordKey);
			} else {
				recordInvalidVofLookup(vofRecordKey, vofFieldId, vofObjectIdAndField, errors);
				invalidVofFieldIds.add(vofRecordKey);
			}
		}
		
		printErrorMessagesWithOccurrences(errors.values());
		this.errorCount += errors.size();
		
		return errors;
	}

	protected Map<String, Object> executeVQL(String vofObjectId, String vofField, String vofFieldId) throws Exception {
		//Escape the value so it stays inside the quoted literal
		String escapedFieldId = vofFieldId.replace("\\", "\\\\").replace("'", "\\'");
		return conn.executeVQL(new StringBuilder().append("select id from ").append(vofObjectId).append(" where ")
				.append(vofField).append(" = '").append(escapedFieldId).append("'").toString());
	}

	/**
	 * Updates the errors map with a new entry or increments occurrences for a
	 * particular invalid VOF field record value
	 * 
	 * @param vofRecordKey   - unique identity for the vof field record
	 * @param vofValue       - the value which is not a valid vof record id
	 * @param vofColumnHeader
	 * @param errors         - map to add entry to
	 */
	private void recordInvalidVofValue(String vofRecordKey, String vofValue, String vofColumnHeader,
			Map<String, ErrorMessage> errors) {
		if (!errors.containsKey(vofRecordKey)) {
			errors.put(
					vofRecordKey,
					new ErrorMessage(new StringBuilder().append("Value ").append(vofValue).append(" for VOF field ")
							.append(vofColumnHeader).append(" is an invalid record ID").toString(), 1));
		} else {
			ErrorMessage error = errors.get(vofRecordKey);
			error.occurrences++;
		}
	}

	/**
	 * Updates the errors map with a new entry or increments occurrences for a
	 * particular invalid VOF lookup value
	 * 
	 * @param vofRecordKey   - unique identity for the vof field record
	 * @param vofValue       - the value which is not a valid lookup value
	 * @param vofColumnHeader
	 * @param errors         - map to add entry to
	 */
	private void recordInvalidVofLookup(String vofRecordKey, String vofValue, String vofColumnHeader,
			Map<String, ErrorMessage> errors) {
		if (!errors.containsKey(vofRecordKey)) {
			errors.put(vofRecordKey, new ErrorMessage(
					new StringBuilder().append("Value ").append(vofValue).append(" for VOF field ")
							.append(vofColumnHeader).append(" is an invalid lookup").toString(), 1));
		} else {
			ErrorMessage error = errors.get(vofRecordKey);
			error.occurrences++;
		}
	}

	/**
	 * Checks columns for duplicate VOF column headers.
	 * 
	 * @param vofFieldsRecorded
	 * @return errors - map of base VOF fields with a list of 'duplicated' columns
	 * @throws Exception
	 */
	private Map<String, ErrorMessage> performDuplicateColumnValidation(
			Map<String, Map<String, Integer>> vofFieldsRecorded) throws Exception {
		Map<String, ErrorMessage> errors = new HashMap<>();

		for (String vofObject : vofFieldsRecorded.keySet()) {
			Map<String, Integer> vofObjectColumns = vofFieldsRecorded.get(vofObject);
			if (vofObjectColumns.size() == 1) {
				for (String columnHeader : vofObjectColumns.keySet()) {
					if (vofObjectColumns.get(columnHeader) > 1) {
						errors.put(
								columnHeader,
								new ErrorMessage(columnHeader + " is a duplicate column", vofObjectColumns.get(columnHeader)));
					}
				}
			} else if (vofObjectColumns.size() > 1) {
				for (String columnHeader : vofObjectColumns.keySet()) {
					errors.put(
							columnHeader,
							new ErrorMessage(columnHeader + " is a duplicate column", vofObjectColumns.get(columnHeader)));
				}
			}
		}
		
		printErrorMessagesWithOccurrences(errors.values());
		this.errorCount += errors.size();
		
		return errors;
	}

	/**
	 * Verify all of the files specified in the input file exist on the FTP server
	 * or local file system
	 */
	public void validateFTPFiles() throws Exception {

		printToConsole("Validating Files...");
		debug("Initializing FTP client...");
		long start = System.currentTimeMillis();
		FtpClient ftp = getNewFtpClient();
		long end = System.currentTimeMillis();
		debug("Finished initializing FTP client. Time: " + (end - start) + "ms");

		debug("Establishing connection to FTP server...");
		start = System.currentTimeMillis();
		ftp.connect(config.getDNS(), config.getUsername(), config.getPassword());
		end = System.currentTimeMillis();
		debug("Finished establishing connection. Time: " + (end - start) + "ms");

		Map<String, String> cleanFilenameToOriginalFilename = new HashMap<>();
		Set<String> missingFiles = new HashSet<>();

		for (Map<String, Object> record : records) {
			String originalFilename;
			if (!Util.hasValue(originalFilename = (String) record.get(fileHeader))) {
				continue;
			}
			//Filename is cleaned before checking its existence
			debug("Checking file existence on FTP server for file " + record.get(fileHeader));
			start = System.currentTimeMillis();
			// The cleaned name is used both to check existence and as the key. If two original
			// names clean to the same name, only the last original is reported, and it counts
			// once.
			String cleanFilename = Util.cleanFilename(originalFilename);
			if (!ftp.exists(cleanFilename)) {
				missingFiles.add(cleanFilename);
				cleanFilenameToOriginalFilename.put(cleanFilename, originalFilename);
			}
			end = System.currentTimeMillis();
			debug("Finished checking file existence. Time: " + (end - start) + "ms");
		}
		
		if (missingFiles.isEmpty()) {
			return;
		}

		Set<String> stillMissingFiles = new HashSet<>();
		// Only files missing from the FTP server are checked on the local file system. A file
		// found in either place passes.
		for (String missingFile : missingFiles) {
			if (!Util.existsOnLocalFilesystem(missingFile)) {
				stillMissingFiles.add(missingFile);
			}
		}
		for (String missingFile : stillMissingFiles) {
			// Each distinct missing file counts as one error and is written directly, without an
			// occurrence count.
			this.errorCount++;
			String originalFilename = cleanFilenameToOriginalFilename.get(missingFile);
			writeToValidationFile("File " + originalFilename + " could not be found");
		}
	}

	protected FtpClient getNewFtpClient() {
		return new FtpClient();
	}

	/**
	 * Writes a line to the validation report file
	 * 
	 * @param content - the string to write to the file
	 * @throws IOException
	 */
	protected void writeToValidationFile(String content) throws IOException {
		//Initialize the file with the specified path or the default
		//file name with the current date if none is specified
		if (validationFile == null) {
			if (validationFileNameFull == null) {
				validationFileNameFull = new StringBuilder().append(validationFileName).append("_").append(currentDate)
						.append(validationFileExt).toString();
			}
			validationFile = new File(validationFileNameFull);
		}

		//Create the file if needed
		if (!validationFile.exists()) {
			// Parent directories are created first, because opening the output stream does not
			// create them.
			if (validationFile.getParentFile() != null) {
				validationFile.getParentFile().mkdirs();
			}
			validationFile.createNewFile();
		}

		//Open output stream for file if needed
		if (validationFileWriter == null) {
			// The stream is opened once and truncates any existing report. Writes stay buffered
			// until closeWriter is called.
			validationFileWriter = new OutputStreamWriter(new FileOutputStream(validationFile), "UTF-8");
		}

		validationFileWriter.write(content + System.lineSeparator());
	}
	
	/**
	 * Close the OutputStreamWriter for file if initialized
	 */
	public void closeWriter() {
		if (validationFileWriter != null) {
			try {
				validationFileWriter.close();
			} catch (IOException e) { }
		}
	}

	/**
	 * Model for a validation error message generated - the message and the number
	 * of times it occurred in the input file
	 */
	protected class ErrorMessage {
		String message;
		int occurrences;

		public ErrorMessage(String message, int occurrences) {
			this.message = message;
			this.occurrences = occurrences;
		}
	}

	/**
	 * Prints the validation errors to the validation file
	 * 
	 * @param errors - list of errors with messages and occurrences
	 * @throws IOException
	 */
	protected void printErrorMessagesWithOccurrences(Collection<ErrorMessage> errors) throws IOException {
		// Each entry is written as the message followed by its count in brackets, for example "...
		// is an invalid lookup [3]".
		for (ErrorMessage error : errors) {
			writeToValidationFile(error.message + " [" + error.occurrences + "]");
		}
	}

	/**
	 * Prints a summary of the validation results
	 */
	public void printSummaryToConsole() {
		printToConsole("Validation complete on " + this.records.size() + " row(s).");
		if (this.errorCount == 0) {
			printToConsole("No validation errors found.");
		} else {
			// errorCount is above zero only after at least one report line was written, so the
			// file name has been set by this point.
			printToConsole(this.errorCount + " validation error(s) identified. See validation error log " + this.validationFileNameFull + " for details.");
		}
	}

	/**
	 * Write message to console
	 * @param message - the message to write to console
	 */
	protected void printToConsole(String message) {
		System.out.println(message);
	}

	/**
	 * Write message to console if running in debug mode
	 * @param message - the message to write to console
	 */
	private void debug(String message) {
		// Requires config to be set. The no-argument constructor leaves it null.
		if (this.config.isDebugOn()) {
			System.out.println(message);
		}
	}

}
