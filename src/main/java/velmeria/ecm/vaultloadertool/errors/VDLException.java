/*
 * Checked exception that carries a VDLError along with its message. A message-only exception is
 * tagged UNEXPECTED_ERROR, while the no-argument constructor leaves the error null.
 */
package velmeria.ecm.vaultloadertool.errors;

public class VDLException extends Exception {

	private static final long serialVersionUID = 2944652210054463653L;

	private VDLError vdlError;

	public VDLException() {
	}

	public VDLException(VDLError vdlError, String msg) {
		super(msg);
		this.vdlError = vdlError;
	}

	public VDLException(VDLError vdlError) {
		this(vdlError, vdlError.getErrorMessage());
	}

	public VDLException(String msg) {
		this(VDLError.UNEXPECTED_ERROR, msg);
	}

	public VDLError getVDLError() {
		return vdlError;
	}

	public void setVDLError(VDLError vdlError) {
		this.vdlError = vdlError;
	}
}
