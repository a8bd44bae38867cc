/*
 * Runs mkdir or rm once for each item path. process first checks that at least one item was given,
 * then calls processItem for each item in command-line order. A non-SUCCESS response is printed to
 * standard output with its item as prefix, and the loop moves on to the next item.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;
import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;

/**
 * Processor for an FSA command that has multiple [item] parameters e.g. mkdir <folder path(s)...>
 * For each parameter, the correct API is called, and the result is processed.
 */
public class FSAMultiItemCommandProcessor extends FSACommandProcessor {

	private static final String MISSING_ITEM_PARAM_MESSAGE = "Missing required argument [item]";

	public FSAMultiItemCommandProcessor(CommandLine commandLine, VaultConnection conn, SupportedAction action) {
		super(commandLine, conn, action);
	}

	@SuppressWarnings("unchecked")
	public void process() throws Exception {

		validateCommandParameter();

		List<String> items = (List<String>) commandParams.get(OPTION_ITEM_KEY);

		for (String item : items) {
			processItem(item);
		}
	}


	public void validateCommandParameter() throws VDLException {
		@SuppressWarnings("unchecked")
		List<String> items = (List<String>) commandParams.get(OPTION_ITEM_KEY);
		if (items == null || items.size() == 0) {
			throw new VDLException(VDLError.MISSING_PARAMETER, MISSING_ITEM_PARAM_MESSAGE);
		}
	}


	Map<String, Object> processItem(String item) throws Exception {
		Map<String, Object> result = new HashMap<>();
		// Only MKDIR and RM call Vault. Any other action leaves the result empty, so its missing
		// responseStatus is reported with the generic unexpected-error message.
		switch (action) {
			case MKDIR:
				result = conn.mkdir(item);
				break;
			case RM:
				// Recursive deletion is requested only when the R flag was given.
				result = conn.rm((String) item, Boolean.TRUE.equals(commandParams.get(OPTION_RECURSIVE_KEY)));
				break;
			default:
				break;
		}

		String responseStatus = (String) result.get("responseStatus");
		if (!"SUCCESS".equals(responseStatus)) {
			// An INSUFFICIENT_ACCESS error throws from here, which ends process and skips the
			// remaining items.
			System.out.println("[" + item + "]: " + getErrorMessageFromResponse(result));
		}

		return result;
	}
}
