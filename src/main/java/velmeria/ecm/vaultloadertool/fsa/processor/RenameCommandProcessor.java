/*
 * Renames one remote item. Validation requires exactly two positional arguments: the existing item
 * and a new bare name. The rename request is then sent, and the resulting job is polled on
 * success. On failure, the first server error message is matched against known wordings to decide
 * which argument the message is prefixed with.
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

public class RenameCommandProcessor extends FSACommandProcessor {

	public RenameCommandProcessor(CommandLine commandLine, VaultConnection conn) {
		super(commandLine, conn, FSACommandProcessor.SupportedAction.RENAME);
	}

	@Override
	public void validateCommandParameter() throws VDLException {
		List<String> items = (List<String>) this.commandParams.get("item");
		if (items == null || items.size() == 0) {
			throw new VDLException(VDLError.MISSING_PARAMETER, String.format("Missing required argument [%s]", "item"));
		}
		
		if (items.size() == 1) {
			throw new VDLException(VDLError.MISSING_PARAMETER, String.format("Missing required argument [%s]", "newitem"));
		}
		else if (items.size() > 2) {
			throw new VDLException("Multiple arguments is not supported for [rename] command.");
		} else {
			String newitem = items.get(1);
			// "a/b" and "/b" give two tokens and are rejected. "b/" passes, because split drops
			// trailing empty strings.
			String[] tokens = newitem.split("/");
			if (tokens.length > 1) {
				throw new VDLException(String.format("[%s]: The specified argument must be a file or folder name.", newitem));
			}
		}
	}
	
	@Override
	public void process() throws Exception {
		validateCommandParameter();

		// Validation has already guaranteed exactly two elements.
		List<String> items = (List<String>) this.commandParams.get("item");
			
		String item = items.get(0);
		String newitem = items.get(1);
			
		Map<String, Object> result = this.conn.rename(item, newitem);
		
		String responseStatus = (String)result.get("responseStatus");
		if ("SUCCESS".equals(responseStatus)) {
			JSONObject job = (JSONObject)result.get("data");
			Long jobId = (Long)job.get("job_id");
			
			// No prefix is passed for job output.
			getPollJobResults(jobId, null);
		} else {
			JSONArray errors = (JSONArray)result.get("errors");
			// Only the first error entry is inspected.
			if (errors != null && errors.get(0) != null) {
				String errorMessage = (String)((JSONObject)errors.get(0)).get("message");
				// For an unsupported-characters error, group 2 names the parameter: "[parent]"
				// prefixes the source item, "[name]" prefixes the new name, and any other
				// parameter gets no prefix.
				Matcher unsupportedCharMatcher = Pattern.compile("^Invalid value (.+) specified for parameter (\\S+) : value contains unsupported characters$").matcher(errorMessage);
				if (unsupportedCharMatcher.matches()) {
					String parsedError = getErrorMessageFromResponse(result);
					String parameter = unsupportedCharMatcher.group(2);
					String prefix = "";
					if ("[parent]".equals(parameter)) {
						prefix = "[" + item + "]: ";
					} else if ("[name]".equals(parameter)) {
						prefix = "[" + newitem + "]: ";
					}
					throw new VDLException(prefix + parsedError);
				}
				// A name clash at the destination is blamed on the new name.
				Matcher alreadyExistsMatcher = Pattern.compile("^The specified item .+ already exists at destination$").matcher(errorMessage);
				if (alreadyExistsMatcher.matches()) {
					throw new VDLException("[" + newitem + "]: " + getErrorMessageFromResponse(result));
				}
				// Any other server error is prefixed with the source item.
				throw new VDLException("[" + item + "]: " + getErrorMessageFromResponse(result));
			}
			// A failed response without an errors array gives the generic unexpected-error
			// message.
			throw new VDLException(VDLError.UNEXPECTED_ERROR.getErrorMessage());
		}
	}

}
