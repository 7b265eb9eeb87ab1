/*
 * Contract a connector implements so the framework can ask which attributes and entries are
 * affected when an entry is created, deleted or changed. It also answers which attributes a new
 * child gets, with which defaults and write access, and which attribute types are supported. The
 * creation queries all take the table, the parent entry and an object type.
 */
package com.zalnono.shared.database.config;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeAdapter.AttributeAdapterType;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;

import java.util.List;
import java.util.Map;

/**
 * What a connector tells the framework about creating, changing and deleting its entries.
 */
public interface IDatabaseConfig {

	List<AttributeAdapterType> getSupportedAttributeTypes();

	List<AttributeAdapter> getNewChildAttributeAdapters(ITableAdapter table, ITableEntryAdapter parent,
			Object objectType);

	/**
	 * Like getNewChildAttributeAdapters, but each attribute maps to a Boolean for write access.
	 */
	Map<AttributeAdapter, Boolean> getNewChildAttributeAdaptersWithAccessWrite(ITableAdapter table,
			ITableEntryAdapter parent, Object objectType);

	boolean addTemporaryAttributes(ITableAdapter table, ITableEntryAdapter parentAdap, Object objectType);

	boolean unSoftDeleteRecursively(ITableAdapter table, ITableEntryAdapter entry, Object objectType);

	List<AttributeAdapter> getChangedAttributesOnCreate(ITableAdapter table, ITableEntryAdapter parent,
			Object objectType);

	List<ITableEntryAdapter> getChangedEntriesOnCreate(ITableAdapter table, ITableEntryAdapter entry,
			Object objectType);

	int getObjectAccessForNewEntry(ITableAdapter table, ITableEntryAdapter parent, Object objectType);

	boolean supportOfEntrySpecificAttributes(ITableAdapter table, ITableEntryAdapter parent,
			Object objectType);

	Map<AttributeAdapter, AttributeValueAdapter> getDefaultValuesOnCreate(ITableAdapter table,
			ITableEntryAdapter parent, Object objectType);

	List<ITableEntryAdapter> getChangedEntriesOnDelete(ITableEntryAdapter entryToDelete);

	List<AttributeAdapter> getChangedAttributesOnDelete(ITableEntryAdapter entryToDelete);

	/**
	 * The change queries take the changed attributes as a map to their new values, so the answer
	 * can depend on which values changed.
	 */
	List<ITableEntryAdapter> getChangedEntriesOnAttributeChange(ITableEntryAdapter changedEntry,
			Map<AttributeAdapter, AttributeValueAdapter> changedAttributes);

	List<AttributeAdapter> getChangedAttributesOnAttributeChange(ITableEntryAdapter changedEntry,
			Map<AttributeAdapter, AttributeValueAdapter> changedAttributes);
}
