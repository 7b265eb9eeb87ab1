/*
 * Contract for a table item in the database tree that exposes the attribute definitions of its
 * entries, its top-level entries and whether a given attribute may be written.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

/**
 * A table: its entry attributes and its top entries.
 */
public interface ITableAdapter extends IDatabaseItemAdapter, IEditableAdapter {

	List<AttributeAdapter> getTableEntryAttributes() throws ConnectionException;

	AttributeAdapter getTableEntryAttribute(String attributeName) throws ConnectionException;

	List<? extends ITableEntryAdapter> getEntries() throws ConnectionException;

	boolean canWriteAttributeValue(AttributeAdapter attribute) throws ConnectionException;

	void forceReloadContent(boolean status);
}
