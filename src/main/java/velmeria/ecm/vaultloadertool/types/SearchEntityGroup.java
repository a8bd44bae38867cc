package velmeria.ecm.vaultloadertool.types;

/**
 * ENUM values which group items under the same search entity group.
 */
public enum SearchEntityGroup {
    /**
     * Item references only Document and ArchiveDocument; other items carry null.
     */
    Document,
    DocumentContent,
    ReferenceDocumentType,
    Attachment,
    FlowTask,
    Vof,
    ArchiveDocument,
    ArchiveContent,
    ArchiveAttachment
}
