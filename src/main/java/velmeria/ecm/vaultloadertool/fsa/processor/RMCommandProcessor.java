/*
 * Removes remote items one at a time through the multi-item base class. When the server accepts a
 * removal it returns a job id, which is polled until done, and the poll result is returned.
 */
package velmeria.ecm.vaultloadertool.fsa.processor;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.json.simple.JSONObject;

import velmeria.ecm.vaultloadertool.connector.VaultConnection;

public class RMCommandProcessor extends FSAMultiItemCommandProcessor {

	public RMCommandProcessor(CommandLine commandLine, VaultConnection conn) {
		super(commandLine, conn, FSACommandProcessor.SupportedAction.RM);
	}

	@Override
	Map<String, Object> processItem(String item) throws Exception {
		Map<String, Object> result = super.processItem(item);
		// Stays empty if the removal request was not accepted.
		Map<String, Object> jobResult = new HashMap<String, Object>();
		String responseStatus = (String)result.get("responseStatus");
		if ("SUCCESS".equals(responseStatus)) {
			JSONObject job = (JSONObject)result.get("data");
			Long jobId = (Long)job.get("job_id");
			jobResult = getPollJobResults(jobId, "[" + item + "]: ");
		}
		
		return jobResult;
	}	
}
