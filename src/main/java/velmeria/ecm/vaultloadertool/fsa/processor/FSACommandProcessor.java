/*
 * Base for the file staging commands. The constructor turns the parsed command line into a map of
 * named parameters, and subclasses check that map in validateCommandParameter and act on it in
 * process through the shared VaultConnection. Subclasses also share getErrorMessageFromResponse,
 * which turns a non-SUCCESS Vault JSON response into one readable line. Flags that take no value
 * are stored as true and other options as strings, so an option that was not given is simply a
 * missing key.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;
import velmeria.ecm.vaultloadertool.parser.VDLParser;
import velmeria.ecm.vaultloadertool.util.Util;

/**
 * This class represents a processor for FSA commands (mkdir, rm, ls, put, etc).
 * Different processing tasks such as validating parameters, processing parameters,
 * and sending API calls is delegated to subclasses.
 */
public abstract class FSACommandProcessor {

	protected static final Logger LOGGER = Logger.getLogger(FSACommandProcessor.class);
	/**
	 * Format templates that take the parameter or argument name; for example,
	 * String.format(MISSING_PARAM_MESSAGE, "parent") gives "Missing required parameter [parent]".
	 */
	protected static final String MISSING_PARAM_MESSAGE = "Missing required parameter [%s]";
	protected static final String MISSING_ARGUMENT_MESSAGE = "Missing required argument [%s]";

	public static final String OPTION_ITEM_KEY = "item";
	public static final String OPTION_OUTPUT_KEY = "output";
	public static final String OPTION_OUTPUT_OVERWRITE_KEY = "outputOverwrite";
	public static final String OPTION_RECURSIVE_KEY = "recursive";
	public static final String OPTION_LONG_FORMAT_KEY = "longFormat";
	public static final String OPTION_OVERWRITE_KEY = "overwrite";
	public static final String OPTION_PARENT_KEY = "parent";
	public static final String OPTION_CONCURRENT_KEY = "concurrent";
	public static final String OPTION_DOWNLOAD_PATH_KEY = "downloadpath";

	/**
	 * Group 1 captures the rejected value and group 2 the parameter name.
	 * getErrorMessageFromResponse rewrites matching messages using only group 1.
	 */
	public static final String UNSUPPORTED_CHAR_ERROR = "^Invalid value (.+) specified for parameter (\\S+) : value contains unsupported characters$";
	public static final String ALREADY_EXISTS_ERROR = "^The specified item .+ already exists at destination$";

	public static final String OPTION_UPLOAD_SESSION_ID = "uploadSessionId";
	public static final String OPTION_UPLOADED_PARTS = "uploadedParts";

	/**
	 * Keys are the OPTION_* constants. The item key maps to a List of strings, the flags map to
	 * Boolean.TRUE, and the other options map to their raw string values.
	 */
	protected Map<String, Object> commandParams;
	protected VaultConnection conn;
	protected SupportedAction action;

	/**
	 * action must be assigned before getCommandParameter runs, because that method reads the
	 * action's name to find the item values.
	 */
	public FSACommandProcessor(CommandLine commandLine, VaultConnection conn, SupportedAction action) {
		this.action = action;
		this.conn = conn;
		commandParams = getCommandParameter(commandLine);
	}

	/**
	 * Validates the parameters for the command and generates the API calls for processing the command.
	 */
	public abstract void process() throws Exception;

	/**
	 * Validate options and parameters on a given FSA command.
	 */
	public abstract void validateCommandParameter() throws VDLException;

	protected Map<String, Object> getCommandParameter(CommandLine commandLine) {
		Map<String, Object> params = new HashMap<>();
		// Item values are read from the option named after the action itself, so for rm the paths
		// are the values of the rm option. If there are none, the item key is left out.
		if (VDLParser.hasOption(commandLine, action.getActionName())) {
			String[] options = commandLine.getOptionValues(action.getActionName());
			if (options != null) {
				params.put(OPTION_ITEM_KEY, Arrays.asList(options));
			}
		}

		if (VDLParser.hasOption(commandLine, "output")) {
			params.put(OPTION_OUTPUT_KEY, commandLine.getOptionValue("output"));
		}

		if (VDLParser.hasOption(commandLine, "outputoverwrite")) {
			params.put(OPTION_OUTPUT_OVERWRITE_KEY, commandLine.getOptionValue("outputoverwrite"));
		}

		// The R, l and overwrite flags carry no value; only their presence is recorded, so readers
		// use Boolean.TRUE.equals to treat a missing key as false.
		if (VDLParser.hasOption(commandLine, "R")) {
			params.put(OPTION_RECURSIVE_KEY, true);
		}

		if (VDLParser.hasOption(commandLine, "l")) {
			params.put(OPTION_LONG_FORMAT_KEY, true);
		}

		if (VDLParser.hasOption(commandLine, "overwrite")) {
			params.put(OPTION_OVERWRITE_KEY, true);
		}

		if (VDLParser.hasOption(commandLine, "parent")) {
			params.put(OPTION_PARENT_KEY, commandLine.getOptionValue("parent"));
		}

		if (VDLParser.hasOption(commandLine, "downloadpath")) {
			params.put(OPTION_DOWNLOAD_PATH_KEY, commandLine.getOptionValue("downloadpath"));
		}

		if (VDLParser.hasOption(commandLine, "concurrent")) {
			params.put(OPTION_CONCURRENT_KEY, commandLine.getOptionValue("concurrent"));
		}

		if (VDLParser.hasOption(commandLine, "uploadsessionid")) {
			params.put(OPTION_UPLOAD_SESSION_ID, commandLine.getOptionValue("uploadsessionid"));
		}

		if (VDLParser.hasOption(commandLine, "uploadedparts")) {
			params.put(OPTION_UPLOADED_PARTS, commandLine.getOptionValue("uploadedparts"));
		}

		return params;
	}

	/**
	 * Returns an empty string when responseStatus is SUCCESS. Otherwise it joins the messages of
	 * all entries in errors with semicolons, falls back to the ERROR field if there is no errors
	 * array, and falls back last to the generic unexpected-error text.
	 */
	static String getErrorMessageFromResponse(Map<String, Object> response) throws VDLException {

		String responseStatus = (String) response.get("responseStatus");
		StringBuilder errorString = new StringBuilder();
		if (!"SUCCESS".equals(responseStatus)) {
			JSONArray errors = (JSONArray)response.get("errors");
			boolean first = true;
			if (errors != null) {
				for (Object object : errors) {
					if (first) {
						first = false;
					} else {
						errorString.append(";");
					}
					JSONObject errorObject = (JSONObject) object;
					String errorMessage = (String)errorObject.get("message");
					// An INSUFFICIENT_ACCESS entry stops the whole conversion by throwing with
					// that entry's message, and any messages gathered so far are dropped.
					if ("INSUFFICIENT_ACCESS".equals(errorObject.get("type"))) {
						throw new VDLException(errorMessage);
					}
					Matcher unsupportedCharMatcher = Pattern.compile(UNSUPPORTED_CHAR_ERROR).matcher(errorMessage);
					if (errorMessage.matches("^The specified cursor \\S+ is invalid$")) {
						errorString.append("The pagination cursor to get the next page has expired. Please rerun the [ls] command.");
					} else if (unsupportedCharMatcher.matches()) {
						String unsupportedCharMsg = "Invalid value %s specified : value contains unsupported characters.";
						String value = unsupportedCharMatcher.group(1);
						errorString.append(String.format(unsupportedCharMsg, value));
					} else {
						errorString.append(errorMessage);
					}
				}
			} else if (response.get("ERROR") != null){
				errorString.append(response.get("ERROR").toString());
			} else {
				return VDLError.UNEXPECTED_ERROR.getErrorMessage();
			}
		}

		return errorString.toString();
	}

	Map<String, Object> getPollJobResults(Long jobId, String errorPrefix) {
		return Util.getPollJobResults(conn, jobId, errorPrefix);
	}

	/**
	 * Each action name is also the command-line option whose values become the item list in
	 * getCommandParameter.
	 */
	public enum SupportedAction {
		MKDIR("mkdir"),
		LS("ls"),
		RM("rm"),
		PUT("put"),
		RENAME("rename"),
		MOVE("move"),
		GET("get"),
		;

		private String actionName;

		SupportedAction(String actionName) {
			this.actionName = actionName;
		}

		public String getActionName() {
			return actionName;
		}

	}
}
