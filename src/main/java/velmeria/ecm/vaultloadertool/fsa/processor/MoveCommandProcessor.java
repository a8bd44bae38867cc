/*
 * Moves one vault item, the first argument, to a destination, the second argument, through the
 * connection. A SUCCESS answer gives a job id that is then polled until the job finishes. A failed
 * answer is turned into a VDLException whose prefix names the argument that the server's first
 * error message points to.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;

public class MoveCommandProcessor extends FSACommandProcessor {

	private static final String MISSING_ITEM_PARAM_MESSAGE = "Missing required argument [item]";
	private static final String MISSING_PATH_PARAM_MESSAGE = "Missing required argument [path]";

	public MoveCommandProcessor(CommandLine commandLine, VaultConnection conn) {
		super(commandLine, conn, SupportedAction.MOVE);
	}

	@Override
	public void validateCommandParameter() throws VDLException {
		@SuppressWarnings("unchecked")
		List<String> items = (List<String>) this.commandParams.get("item");
		if (null == items || items.size() == 0) {
			throw new VDLException(VDLError.MISSING_PARAMETER, MISSING_ITEM_PARAM_MESSAGE);
		}

		// One argument means the source was given but no destination.
		if (items.size() == 1) {
			throw new VDLException(VDLError.MISSING_PARAMETER, MISSING_PATH_PARAM_MESSAGE);
		}

		if (items.size() > 2) {
			throw new VDLException("Multiple arguments is not supported for [move] command.");
		}
	}

	@SuppressWarnings("unchecked")
    @Override
    public void process() throws Exception {
		validateCommandParameter();

		List<String> items = (List<String>) commandParams.get("item");
		String item = items.get(0);
		String path = items.get(1);
		
		boolean overwrite = Boolean.TRUE.equals((Boolean) commandParams
				.get("overwrite"));
		Map<String, Object> result = conn.move(item, path, overwrite);
		String responseStatus = (String) result.get("responseStatus");
		if ("SUCCESS".equals(responseStatus)) {
			// The move runs as a job on the server; the command returns only after polling its
			// results.
			JSONObject job = (JSONObject) result.get("data");
			Long jobId = (Long) job.get("job_id");
			getPollJobResults(jobId, null);
		} else {
			JSONArray errors = (JSONArray) result.get("errors");
			if (errors != null && errors.get(0) != null) {
				String errorMessage = (String) ((JSONObject) errors.get(0)).get("message");
				// For an unsupported-characters error, a bad [parent] points at the destination
				// and a bad [name] at the source; any other parameter gets no prefix.
				Pattern pattern =
						Pattern.compile("^Invalid value (.+) specified for parameter (\\S+) : value contains unsupported characters$");
				Matcher m = pattern.matcher(errorMessage);
				if (m.matches()) {
					String parsedError = getErrorMessageFromResponse(result);
					String parameter = m.group(2);
					String prefix = "";
					if ("[parent]".equals(parameter)) {
						prefix = "[" + path + "]: ";
					} else if ("[name]".equals(parameter)) {
						prefix = "[" + item + "]: ";
					}
					throw new VDLException(prefix + parsedError);
				}
				pattern =
                        Pattern.compile("^The specified item .+ already exists at destination$");
				m = pattern.matcher(errorMessage);
				if (m.matches()) {
					throw new VDLException("[" + path + "]: " + getErrorMessageFromResponse(result));
				}
				// Any other first error is reported against the source item.
				throw new VDLException("[" + item + "]: " + getErrorMessageFromResponse(result));
			}
			throw new VDLException(VDLError.UNEXPECTED_ERROR.getErrorMessage());
		}
	}
}
