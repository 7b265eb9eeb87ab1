/*
 * Contract for one entry in a table. Entries form a tree through getParent, setParent and
 * getEntries, and each entry reads and writes attribute values, creates attributes and child
 * entries, and reports its incoming and outgoing links. The can-methods let callers check
 * permissions before they try the matching write.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

/**
 * An entry of a table, with its attribute values and its child entries.
 */
public interface ITableEntryAdapter {

	String getName();

	String getUniqueID();

	String getID();

	String getURL() throws ConnectionException;

	ITableAdapter getTable();

	ITableEntryAdapter getParent();

	/**
	 * Unlike getParent, setParent may throw ConnectionException, so callers must handle a failed
	 * re-parenting.
	 */
	void setParent(ITableEntryAdapter parent) throws ConnectionException;

	List<? extends ITableEntryAdapter> getEntries() throws ConnectionException;

	List<AttributeAdapter> getAttributes() throws ConnectionException;

	AttributeValueAdapter getAttributeValue(AttributeAdapter attribute) throws ConnectionException;

	AttributeValueAdapter getAttributeValueFlat(AttributeAdapter attribute) throws ConnectionException;

	List<AttributeValueAdapter> getAttributeValues(List<AttributeAdapter> attributes)
			throws ConnectionException;

	List<AttributeAdapter> getFormattedAttributeValues() throws ConnectionException;

	void setAttribute(AttributeAdapter attribute, AttributeValueAdapter value) throws ConnectionException;

	boolean canWriteAttributeValue(AttributeAdapter attribute) throws ConnectionException;

	AttributeAdapter createAttribute(String attributeName, AttributeAdapter.AttributeAdapterType attributeType,
			boolean tableAttribute, boolean objectAttribute) throws ConnectionException;

	/**
	 * This overload also carries a list of values next to the type; addEnumTypeValues and
	 * removeEnumTypeValues later change such a list by attribute name.
	 */
	AttributeAdapter createAttribute(String attributeName, AttributeAdapter.AttributeAdapterType attributeType,
			boolean tableAttribute, boolean objectAttribute, List<Object> enumValues)
			throws ConnectionException;

	boolean addEnumTypeValues(String attributeName, List<Object> enumValues) throws ConnectionException;

	boolean removeEnumTypeValues(String attributeName, List<Object> enumValues) throws ConnectionException;

	ITableEntryAdapter createTableEntry() throws ConnectionException;

	ITableEntryAdapter createTableEntry(Object type) throws ConnectionException;

	ITableEntryAdapter createTableEntryAt(int index) throws ConnectionException;

	ITableEntryAdapter createTableEntryAt(int index, Object type) throws ConnectionException;

	boolean moveTableEntry(ITableEntryAdapter entryToMove, int index) throws ConnectionException;

	boolean deleteTableEntry(ITableEntryAdapter entry) throws ConnectionException;

	boolean deleteTableEntryAt(int index) throws ConnectionException;

	List<ILinkAdapter> getIncomingLinks() throws ConnectionException;

	List<ILinkAdapter> getOutgoingLinks() throws ConnectionException;

	/**
	 * Unlike the other link methods, this one declares no ConnectionException, so an
	 * implementation must handle connection failures itself and cannot pass them on as that
	 * checked exception.
	 */
	List<ITableEntryAdapter> getLinkedObjects(List<String> selectedLinkTables);

	/**
	 * canAddEntries and canCreateAttributes declare no exception either, while canCreateEntries,
	 * canWrite and canDelete may throw ConnectionException.
	 */
	boolean canAddEntries();

	boolean canCreateEntries() throws ConnectionException;

	boolean canCreateAttributes();

	boolean canWrite() throws ConnectionException;

	boolean canDelete() throws ConnectionException;
}
