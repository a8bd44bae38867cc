/*
 * Holds the result of one operation: an outcome, a message and, for any outcome other than
 * SUCCESS, a VDLError. Every constructor but the empty one leads to the three-argument
 * constructor, which replaces a null message with the error's default text, or with a generic text
 * on success.
 */
package velmeria.ecm.vaultloadertool.engine.result;

import velmeria.ecm.vaultloadertool.errors.VDLError;
import velmeria.ecm.vaultloadertool.errors.VDLException;

public class OperationResult {

	public enum Outcome { SUCCESS, FAILURE, EXCEPTION, CANCELLED }

	private String responseMessage;
	private Outcome outcome;
	private VDLError errorType;

	public OperationResult() {
	}

	public OperationResult(Outcome outcome, String responseMessage) {
		this(outcome, VDLError.UNEXPECTED_ERROR, responseMessage);
	}

	public OperationResult(Outcome outcome, VDLError vdlError) {
		this(outcome, vdlError, vdlError.getErrorMessage());
	}

	public OperationResult(Outcome outcome, VDLException e) {
		this(outcome, e.getVDLError(), e.getMessage());
	}

	/**
	 * On SUCCESS, errorType stays null even if an error was passed in, so callers must check the
	 * outcome, not the error, to tell whether the operation succeeded.
	 */
	public OperationResult(Outcome outcome, VDLError vdlError, String responseMessage) {
		this.outcome = outcome;
		if (outcome != Outcome.SUCCESS) {
			this.errorType = vdlError;
			this.responseMessage = (responseMessage == null) ? vdlError.getErrorMessage() : responseMessage;
		} else {
			this.responseMessage = (responseMessage == null) ? "Operation executed successfully." : responseMessage;
		}
	}

	public Outcome getOutcome() {
		return outcome;
	}

	public void setOutcome(Outcome outcome) {
		this.outcome = outcome;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public VDLError getErrorType() {
		return errorType;
	}
}
