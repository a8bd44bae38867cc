/*
 * Enumerates the kinds of Vault content the loader handles, and gives each constant fixed
 * metadata: a display label, a sort position, a group, an optional VQL field, a name for files and
 * titles, and an optional search entity group. Two static lists sort constants for the capability
 * checks. Java initializes enum constants before the other static fields, so these lists can refer
 * to the constants.
 */
package velmeria.ecm.vaultloadertool.types;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Class that provides item definitions.
 */
public enum Item {
	DOCUMENT("Documents", 0, ItemGroup.DOCUMENT, "documents", "documents", SearchEntityGroup.Document),
	RELATIONSHIPS("Document Relationships", 1, ItemGroup.DOCUMENT, "relationships", "doc_relationships", SearchEntityGroup.Document),
	ARCHIVED_DOCUMENT("Archived Documents", 2, ItemGroup.DOCUMENT, "archived_documents", "archived_documents", SearchEntityGroup.ArchiveDocument),
	RENDITION("Document Renditions", 3, ItemGroup.DOCUMENT, null, "doc_renditions", null), // doesn't support vql
	ROLE("Document Roles", 4, ItemGroup.DOCUMENT, null, "roles", null),
	DOCTYPE("Document Types", 5, ItemGroup.DOCUMENT, null, "doc_types", null),
	VERSION("Document Versions", 6, ItemGroup.DOCUMENT, "ALLVERSIONS documents", "doc_versions", SearchEntityGroup.Document),
	DOCROLEVERSION("Documents, Versions, Roles", 7, ItemGroup.DOCUMENT, null, "doc_ver_roles", null),
	USER("Users", 8, ItemGroup.USER_GROUP, "users", "users", null),
	GROUP("Groups", 9, ItemGroup.USER_GROUP, null, "groups", null),
	RECORD("Records", 10, ItemGroup.OBJECTS,  null, "records", null),
	DOCATTACHMENT("Document Attachments", 11, ItemGroup.DOCUMENT, null, "doc_attachments", null);

	public enum ItemGroup {
		DOCUMENT, USER_GROUP, OBJECTS
	}

	/**
	 * getSupportsIsam returns false only for items in this list, which holds USER alone.
	 */
	private static final List<Item> nonIsamItems = Collections.singletonList(USER);
	/**
	 * isVqlCapable is true only for these five. Membership does not depend on vqlField: RECORD is
	 * listed with a null field, and ARCHIVED_DOCUMENT has a field but is not listed.
	 */
	private static final List<Item> vqlCapableList = Collections.unmodifiableList(Arrays.asList(DOCUMENT, VERSION,
			USER, RECORD, RELATIONSHIPS));

	private final String key;
	/**
	 * Runs 0 to 11 in declaration order, so as defined it equals ordinal().
	 */
	private final int displayOrder;
	private final ItemGroup itemGroup;
	/**
	 * Null for items with no query target; VERSION's value puts ALLVERSIONS before the entity
	 * name.
	 */
	private final String vqlField;
	private final String fileAndTitleName;
	/**
	 * Null for every item whose vqlField is null, and for USER as well.
	 */
	private final SearchEntityGroup entityGroup;

	Item(String key, int displayOrder, ItemGroup itemGroup, String vqlField, String fileAndTitleName, SearchEntityGroup entityGroup) {
		this.key = key;
		this.displayOrder = displayOrder;
		this.itemGroup = itemGroup;
		this.vqlField = vqlField;
		this.fileAndTitleName = fileAndTitleName;
		this.entityGroup = entityGroup;
	}

	public String getKey() { return key; }

	public int getDisplayOrder() { return displayOrder; }

	public ItemGroup getItemGroup() {
		return itemGroup;
	}

	public String getVqlField() {
		return vqlField;
	}

	public String getFileAndTitleName() {
		return fileAndTitleName;
	}

	/**
	 * True for every item but USER.
	 */
	public boolean getSupportsIsam() {
		return !nonIsamItems.contains(this);
	}

	public SearchEntityGroup getSearchEntityGroup() { return entityGroup; }

	public boolean isVqlCapable() {
		return vqlCapableList.contains(this);
	}


}
