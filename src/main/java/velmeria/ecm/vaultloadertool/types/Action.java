package velmeria.ecm.vaultloadertool.types;

/**
 * Class that provides action types definitions.
 */
public enum Action {
	/**
	 * Combined with an optional Item to form an Operation; an Operation may carry an action alone.
	 */
	LOGIN, CREATE, READ, UPDATE, DELETE, CREATE_ATTACHMENTS, DELETE_ATTACHMENTS, ASSIGN_ROLES, REMOVE_ROLES, BUILDMAPPING, ENCRYPT, EXPORT, VALIDATE, FILECHECK, UPSERT, JOBSTATUS, JOBRESULTS
}
