/*
 * Fixed list of the tool's error kinds. Each pairs a six-digit code with the default message that
 * VDLException and OperationResult use when no message of their own is given.
 */
package velmeria.ecm.vaultloadertool.errors;

public enum VDLError {

	/**
	 * Codes are strings, so leading zeros are kept. The first digit groups related entries: for
	 * example, the file errors start with 1 and the FTP errors with 3.
	 */
	UNEXPECTED_ERROR("000000", "An unexpected error occurred."),
	MISSING_CONFIGURATION("000001", "A configuration parameter is missing."),
	MISSING_PARAMETER("000002", "Missing parameter."),
	INVALID_CREDENTIALS("000003", "Invalid or missing credentials and/or DNS."),
	INVALID_OPERATION("000004", "Invalid operation."),
	VAULT_FAILURE("000005", "Failure occurred in Vault."),
	ERROR_IN_REQUEST_TO_VAULT("000006", "Error making request to Vault."),
	MISSING_DNS("000007", "Missing DNS"),
	INVALID_CHUNK_SIZE("000008", "Invalid chunk size."),
	INVALID_CSV("000009", "Invalid CSV."),
	INVALID_TYPE("000010", "Invalid type."),
	INVALID_SUBTYPE("000011", "Invalid subtype."),
	INVALID_CLASSIFICATION("000012", "Invalid classification."),
	INVALID_PARAMETER("000013", "Invalid parameter."),
	FILE_DOES_NOT_EXIST("100001", "File does not exist."),
	INVALID_FILE_FORMAT("100002", "The file has an invalid format."),
	INVALID_INPUT_FILE("100003", "The input file is not valid."),
	ERROR_LOADING_PROCESSOR("200001", "Error loading processor."),
	FTP_USER_DECLINED_CONNECTION("300001", "User declined to connect to FTP server."),
	FTP_INVALID_CREDENTIALS("300002", "Unable to connect to FTP server due to invalid credentials."),
	FTP_CANNOT_CONNECT("300003", "Unable to connect to FTP server."),
	FTP_VALIDATION_FAILED("300004", "FTP validation failed."),
	INVALID_DATA("400001", "Invalid data."),
	FILE_IO("400002", "Could not read from or write to file."),
	EMPTY_OBJECT("500001", "Specified Object has no fields."),
	OPTION_NOT_SUPPORTED("600001", "Option not supported."),
	/**
	 * The lone semicolon ends the constant list, so a new constant can be added above it with a
	 * trailing comma without touching the other lines.
	 */
	;

	private final String errorCode;
	private final String errorMessage;

	private VDLError(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
