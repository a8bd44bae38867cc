/*
 * Holds static helpers used across the loader: string tests, creating files and writers, XML and
 * CSV parsing, a key=value mapping reader, filename cleanup and polling of Vault jobs. Polling
 * runs from getPollJobResults to the three-argument pollJobForDownload, which sets the wait
 * schedule. That calls the loop, which asks the connection for status, tests completion with
 * isJobComplete and turns failed responses into exceptions via checkForErrors. The only shared
 * state is LOGGER; no other data is kept between calls.
 */
package velmeria.ecm.vaultloadertool.util;

import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;
import com.opencsv.RFC4180Parser;
import com.opencsv.RFC4180ParserBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;

/**
 * Util Class for various utility methods.
 */
public class Util {

	public static final String DNS_ERROR = "Error making request to specified DNS.";

	private static final Logger LOGGER = Logger.getLogger(Util.class);
	/**
	 * 1,048,576 bytes; byteToMegabyte divides by it.
	 */
	public static final Long SIZE_MB = 1024L * 1024L;

	/**
	 * Only null and "" count as empty; unlike isBlank, a whitespace-only string such as " "
	 * returns true.
	 */
	public static boolean hasValue(String candidate) {
		boolean hasValue = true;
		if (candidate == null || candidate.length() == 0) {
			hasValue = false;
		}
		return hasValue;
	}

	/**
	 * readLine drops line terminators and the lines are joined with nothing between them, so a
	 * file with "a" and "b" on two lines yields "ab". It reads with FileReader's default charset.
	 */
	public static String readFile(String path) throws IOException {
		StringBuilder sb = new StringBuilder();
		try(BufferedReader br = new BufferedReader(new FileReader(path))) {
			String sCurrentLine;
			while ((sCurrentLine = br.readLine()) != null) {
				sb.append(sCurrentLine);
			}
		}
		return sb.toString();
	}

	/**
	 * Only checks whether the file exists; nothing is created or opened here.
	 */
	public static File getOutputFile(String filePathName, boolean overwrite) throws VDLException {

		File file = new File(filePathName);
		boolean fileExist = file.exists();
		if (fileExist && !overwrite) {
			throw new VDLException("Error: file " + filePathName + " exists. Please use -outputoverwrite option if you want to overwrite existing file.");
		}

		return file;
	}

	/**
	 * Any failure, including one from createNewFile, is logged and rethrown as a VDLException that
	 * carries the cause's message.
	 */
	public static Writer getFileWriter(File file) throws VDLException {

		Writer fileWriter = null;

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fileWriter = getFileWriterForFile(file);
		} catch (Exception e) {
			LOGGER.warn("Error: Failed in creating output file " + file.getPath(), e);
			throw new VDLException("Error: Failed in creating output file " + file.getPath() + ": " + e.getMessage());
		}

		return fileWriter;
	}

	static Writer getFileWriterForFile(File file) throws FileNotFoundException {
		// append=false truncates an existing file, so its earlier content is lost; output is
		// UTF-8.
		return new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8);
	}

	/**
	 * Same create-then-open steps as getFileWriter, with the stream wrapped in an opencsv writer
	 * that uses its default separator and quoting.
	 */
	public static CSVWriter getCSVFileWriter(File file) throws VDLException {
		CSVWriter fileWriter = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			fileWriter = getCSVFileWriterForFile(file);
		} catch (Exception e) {
			LOGGER.warn("Error: Failed in creating output file " + file.getPath(), e);
			throw new VDLException("Error: Failed in creating output file " + file.getPath() + ": " + e.getMessage());
		}

		return fileWriter;
	}

	static CSVWriter getCSVFileWriterForFile(File file) throws FileNotFoundException {
		return new CSVWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8));
	}

	public static Document getXmlFromString(String xmlString) throws JDOMException, IOException {
		// Null or empty input is rejected with IllegalArgumentException before any parsing.
		if (xmlString != null && !"".equals(xmlString)) {
			StringReader reader = null;
			try {
				reader = new StringReader(xmlString);
				SAXBuilder saxBuilder = new SAXBuilder();
				// do not resolve external entities or DTDs
				saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				// Keeps entity references as unexpanded nodes in the tree instead of putting their
				// text in their place.
				saxBuilder.setExpandEntities(false);
				return saxBuilder.build(reader);
			} finally {
				// The reader is closed whether build succeeds or throws.
				if (reader != null) {
					reader.close();
				}
			}
		} else {
			throw new IllegalArgumentException("VelmeriaXmlUtil.getXmlFromString(xmlString): xmlString cannot be null or empty String");
		}
	}

	/**
	 * Parses a CSV payload into one map per data row, keyed by the header columns.
	 */
	public static List<Map<String, Object>> readAll(String payload) throws IOException, VDLException, CsvException {
		StringReader stringReader = new StringReader(payload);
		CSVReader csvReader = getCSVReader(stringReader);
		List<String[]> structuredResults = null;
		try {
			// The whole payload is read into memory before any check; close runs even if reading
			// throws.
			structuredResults = csvReader.readAll();
		} finally {
			csvReader.close();
		}

		// A payload with only a header row, or with no rows, gives an empty list.
		if (structuredResults.size() <= 1) {
			return Collections.emptyList();
		}
		String[] columnHeaders = structuredResults.get(0);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		boolean blankLineFound = false;

		for (int iData = 1; iData < structuredResults.size(); iData ++) {
			String[] recordValues = structuredResults.get(iData);

			// Blank rows are skipped only at the end: once one is seen, any later non-blank row
			// throws. For example, header, row, blank, row fails on the last row.
			if (isBlankLine(recordValues)) {
				blankLineFound = true;
				continue;
			}

			if (blankLineFound) {
				throw new VDLException(VDLError.INVALID_CSV, "Cannot parse the payload : Invalid number of values [1] in row [" + iData + "] : expected [" + columnHeaders.length + "] comma-delimited values");
			}

			// Each data row must have exactly as many fields as the header.
			if (recordValues.length != columnHeaders.length) {
				throw new VDLException(VDLError.INVALID_CSV, "Cannot parse the payload : Invalid number of values [" + recordValues.length + "] in row [" + (iData + 1) + "] : expected [" + columnHeaders.length + "] comma-delimited values");
			}

			Map<String, Object> resultData = new HashMap<String, Object>();

			int columnIndex = 0;
			// Values stay Strings. If two headers share a name, the later column's value replaces
			// the earlier one in the HashMap.
			for (String columnHeader : columnHeaders) {
				String columnValue = recordValues[columnIndex++];
				resultData.put(columnHeader, columnValue);
			}
			results.add(resultData);
		}
		return results;
	}

	private static CSVReader getCSVReader(Reader reader) {

		// RFC 4180 rules apply: fields may be double-quoted, and a doubled quote inside them
		// stands for one quote.
		RFC4180Parser rfc4180Parser = new RFC4180ParserBuilder().build();
		CSVReaderBuilder csvReaderBuilder = new CSVReaderBuilder(reader).withCSVParser(rfc4180Parser);
		return csvReaderBuilder.build();
	}

	/**
	 * A row is blank only if it has a single field that is null, empty or whitespace; a row like
	 * "," has two fields and is not blank.
	 */
	public static boolean isBlankLine(String[] recordValues) {
		return (recordValues.length == 1 && isBlank(recordValues[0]));
	}

	/**
	 * Whitespace is judged by Character.isWhitespace, so tabs and line breaks count as blank.
	 */
	public static boolean isBlank(String str) {
		int strLen;

		if (str == null || ((strLen = str.length()) == 0)) {
			return true;
		}

		for (int i = 0; i < strLen; i++) {
			if ((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Always uses the America/Los_Angeles zone, whatever the host's zone is, and gives year to
	 * second joined by underscores, followed by the zone abbreviation. A new SimpleDateFormat is
	 * made on each call because that class is not thread-safe.
	 */
	public static String currentDate() {
		DateFormat filenameDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_z");
		filenameDateFormat.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
		return filenameDateFormat.format(new Date());
	}

	/**
	 * Reads key=value lines until the first empty line; lines without exactly one '=' are skipped.
	 */
	public static Map<String, String> readMapping(File mapping) throws IOException {
		Map<String, String> map = new HashMap<String, String>();

		// A missing file gives an empty map, not an exception.
		if (mapping.exists()) {

			BufferedReader br = null;
			try {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(mapping),"UTF-8"));

				while (true) {
					String mappingLine = br.readLine();

					// Reading stops at end of file, where readLine returns null, or at the first
					// empty line; any lines after an empty line are ignored.
					if (!Util.hasValue(mappingLine)) {
						break;
					}
					// split drops trailing empty strings, so "key=" gives one element and is
					// skipped, as is "a=b=c", which gives three.
					String[] keyValue = mappingLine.split("=");
					if (keyValue.length == 2) {
						map.put(keyValue[0], keyValue[1]);
					}
				}
			}
			finally {
				if (br != null) {
					br.close();
				}
			}
		}

		return map;
	}

	/**
	 * Strips every leading and trailing / or \, repeating until none are left: "//a\b/" becomes
	 * "a\b". Separators inside the name are kept.
	 */
	public static String cleanFilename(String filename) {
		String cleanFilename = filename;
		while (cleanFilename.startsWith("/") || cleanFilename.startsWith("\\")) {
			cleanFilename = cleanFilename.substring(1);
		}
		while (cleanFilename.endsWith("/") || cleanFilename.endsWith("\\")) {
			cleanFilename = cleanFilename.substring(0, cleanFilename.length() - 1);
		}
		return cleanFilename;
	}

	public static boolean existsOnLocalFilesystem(String filename) {
		return new File(filename).exists();
	}

	/**
	 * Returns -1 for a missing path or a directory, so 0 means an existing empty file.
	 */
	public static long getLocalFileSize(String filename) {
		long size = -1;
		File file = new File(filename);
		if ((file.exists()) && (file.isFile())) {
			size = file.length();
		}
		return size;
	}

	/**
	 * Polls the job status until the job has ended, growing the wait interval by intervalGain
	 * up to intervalMax between polls.
	 */
	static Map<String, Object> pollJobForDownload(VaultConnection conn, Long jobId, Long intervalInMilliseconds,
												  Long intervalGain, Long intervalMax, boolean isVaultLoaderJob) throws Exception {
		Map<String, Object> result;
		JSONObject job;
		// Counts the status requests made, including the one that finds the job finished.
		int loopCounter = 1;
		while (true) {// NOSONAR
			if (isVaultLoaderJob) {
				result = conn.getVaultLoaderJobStatus(String.valueOf(jobId));
			} else {
				result = conn.getFileStagingJobStatus(String.valueOf(jobId));
			}
			// Any response that is not SUCCESS ends polling. checkForErrors throws a specific
			// VAULT_FAILURE if errors are present; if not, the generic UNEXPECTED_ERROR below is
			// thrown.
			if ("SUCCESS".equals(result.get("responseStatus"))) {
				job = (JSONObject)result.get("data");
				if (isJobComplete(job, isVaultLoaderJob)) {
					break;
				}
			} else {
				checkForErrors(result);
				throw new VDLException(VDLError.UNEXPECTED_ERROR, "An unexpected error occurred.");
			}
			Thread.sleep(intervalInMilliseconds);
			// The wait grows only while it is below intervalMax. With the defaults the sleeps are
			// 3000, 4000, 5000 ms and so on up to 1200000 ms, and from then on every poll waits 20
			// minutes.
			if (intervalInMilliseconds < intervalMax) {
				intervalInMilliseconds += intervalGain;
			}
			loopCounter++;
		}
		// interval is the wait the next poll would have used, because the loop exits before
		// sleeping; both values are added to the last status response.
		result.put("loopCount", loopCounter);
		result.put("interval", intervalInMilliseconds);
		return result;
	}

	public static Map<String, Object> pollJobForDownload(final VaultConnection conn,
														 final Long jobId, final boolean isVaultLoaderJob) throws Exception {
		final Long intervalStart = 3000L; /* 3 seconds */
		final Long intervalGain = 1000L; /* 1 second */
		final Long intervalMax = 1200000L; /* 20 minutes */
		return pollJobForDownload(conn, jobId, intervalStart, intervalGain,
				intervalMax, isVaultLoaderJob);
	}

	/**
	 * A job counts as finished once its end-time field holds a non-empty string. Vault loader jobs
	 * report end_time and file staging jobs report run_end_date. A non-String value in that field
	 * throws ClassCastException.
	 */
	public static boolean isJobComplete(JSONObject job, boolean isVaultLoaderJob) {
		if (isVaultLoaderJob) {
			return job.containsKey("end_time") && hasValue((String)job.get("end_time"));
		}
		return job.containsKey("run_end_date") && hasValue((String)job.get("run_end_date"));
	}

	/**
	 * Throws a VDLException describing the first error if the Vault result contains errors.
	 */
	@SuppressWarnings("unchecked")
	public static void checkForErrors(Map<String, Object> vaultResult) throws VDLException {
		// Only the first entry of the errors array shapes the message; a result with no errors key
		// returns normally.
		JSONArray errors = (JSONArray)vaultResult.get("errors");
		if (errors != null) {
			LOGGER.warn("Failure occurred in Vault.");
			String errMsg = "Failure: ";
			JSONObject error = (JSONObject)errors.get(0);
			if (error != null) {
				if ("API_LIMIT_EXCEEDED".equals(error.get("type"))) {
					errMsg += "Unable to perform requested operation. You may have reached your daily API transaction limit. Please contact Vault support.";
				} else if ("INVALID_DATA".equals(error.get("type"))) {
					LOGGER.warn("Invalid Data failure.");
					errMsg += "Invalid data";
					String msg = (String)error.get("message");
					if (msg != null && msg.contains("Job")) {
						errMsg += msg;
					}
				} else {
					// For other types Vault's message is used as it is, unless it mentions
					// Migration Mode; then a fixed instruction takes its place.
					if (error.get("message") != null) {
						String msg = (String)error.get("message");
						if (msg.contains("Migration Mode")) {
							errMsg += "This action requires the Vault to be in migration mode. Please contact support to enable this.";
						} else {
							errMsg += msg;
						}
					}
				}
			}
			throw new VDLException(VDLError.VAULT_FAILURE, errMsg);
		}
	}

	/**
	 * Always polls a file staging job. Any failure is logged and printed with the prefix, and an
	 * empty map is returned instead of an exception, so callers must check for missing keys.
	 */
	public static Map<String, Object> getPollJobResults(VaultConnection conn, Long jobId, String errorPrefix) {
		Map<String, Object> jobResult = new HashMap<>();
		final String prefix = errorPrefix == null ? "" : errorPrefix;
		try {
			jobResult = pollJobForDownload(conn, jobId, false);
		} catch (VDLException vdlEx) {
			LOGGER.warn(prefix + vdlEx.getMessage(), vdlEx);
			System.out.println(prefix + vdlEx.getMessage());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			System.out.println(prefix + VDLError.UNEXPECTED_ERROR.getErrorMessage());
		}
		return jobResult;
	}

	/**
	 * Integer division truncates: 1572864 bytes gives "1", and anything under 1048576 gives "0".
	 */
	public static String byteToMegabyte(Long byteValue) {
		return (byteValue / SIZE_MB) + "";
	}

	public static boolean isPathEndingWithSlash(String path){
		// Null or empty paths return false; either separator style counts.
		if(hasValue(path)){
			return path.endsWith("\\") || path.endsWith("/");
		}
		return false;
	}

	/**
	 * Generates a safe, filesystem-compatible filename from a (possibly unsafe)
	 * filename.
	 *
	 * Typographic quotes and dashes are normalized, tabs and line breaks are
	 * replaced with an underscore, and characters which are forbidden in
	 * Windows or Linux/Unix file systems are replaced with a hyphen.
	 */
	public static String getSafeFileName(String pFileName) {
		// Define a regular expression that matches all forbidden characters
		// in file names
		String ILLEGAL_CHARS_REGEX = "[:\\\\/*?|<>\"]";

		// The order of steps matters: curly double quotes first become ", and the
		// forbidden-character step then turns that into -, so U+201C ends up as a hyphen.
		String fileName = pFileName;

		// Replace unicode curly-quote characters with single-quotes
		// U+2018, U+2019
		fileName = fileName.replaceAll("[\\u2018\\u2019]", "'");

		// Replace unicode curly-double-quote characters with double-quotes
		// U+201C, U+201D
		fileName = fileName.replaceAll("[\\u201C\\u201D]", "\"");

		// Replace all unicode long/short dash characters with hyphen
		// U+2013, U+2014, U+2015
		fileName = fileName.replaceAll("[\\u2013\\u2014\\u2015]", "-");

		// replace each CRLF line break with a single underscore
		fileName = fileName.replace("\r\n", "_");

		// replace all other tab, newlines, and carriage returns with an
		// underscore
		fileName = fileName.replaceAll("[\\t\\n\\r]", "_");

		// replace all forbidden characters with hyphen
		fileName = fileName.replaceAll(ILLEGAL_CHARS_REGEX, "-");

		return fileName;
	}

}
