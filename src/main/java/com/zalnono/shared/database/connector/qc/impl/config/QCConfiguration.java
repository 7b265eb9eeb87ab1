package com.zalnono.shared.database.connector.qc.impl.config;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeAdapter.AttributeAdapterType;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.IEditableAdapter;
import com.zalnono.shared.database.ISharedEditableAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.config.IDatabaseConfig;
import com.zalnono.shared.database.exception.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class QCConfiguration implements IDatabaseConfig {

	/**
	 * Built on first use and shared by later calls; the Arrays.asList result cannot grow or
	 * shrink.
	 */
	private List<AttributeAdapterType> types = null;

	/**
	 * used to set the supported "AttributeAdapterType"
	 *
	 * @return List of all supported "AttributeAdapterType"
	 */
	@Override
	public List<AttributeAdapterType> getSupportedAttributeTypes() {

		if (types == null) {
			types = Arrays.asList(AttributeAdapterType.STRING,
					AttributeAdapterType.INTEGER, AttributeAdapterType.LONG,
					AttributeAdapterType.FLOAT,
					AttributeAdapterType.RICHTEXT_WITH_OLE,
					AttributeAdapterType.RICH_TEXT, AttributeAdapterType.DATE,
					AttributeAdapterType.DOUBLE,
					AttributeAdapterType.SINGLEENUM,
					AttributeAdapterType.MULTIENUM);
		}
		return types;
	}

	/**
	 * this method returns all entry attributes of the table
	 * 
	 * @param table
	 * @param parent
	 * @param objectType
	 * @return if the table is null, null is returned, otherwise a list of all
	 *         attributes is returned
	 */
	@Override
	public List<AttributeAdapter> getNewChildAttributeAdapters(
			ITableAdapter table, ITableEntryAdapter parent, Object objectType) {

		List<AttributeAdapter> attributes = new ArrayList<AttributeAdapter>();
		// A null table gives null, while a failed attribute lookup gives an empty list.
		if (table == null) {
			return null;
		}
		try {
			attributes = table.getTableEntryAttributes();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		return attributes;
	}

	/**
	 * this method returns all entry attributes of the table where the value of
	 * the Boolean is true if the user can write the Attribute.
	 * 
	 * @param table
	 * @param parent
	 * @param objectType
	 * @return if the table is null, null is returned, otherwise a list of all
	 *         attributes with the access property is returned
	 */
	@Override
	public Map<AttributeAdapter, Boolean> getNewChildAttributeAdaptersWithAccessWrite(
			ITableAdapter table, ITableEntryAdapter parent, Object objectType) {

		Map<AttributeAdapter, Boolean> result = new HashMap<AttributeAdapter, Boolean>();
		if (table == null) {
			return null;
		}
		try {
			// An exception stops the loop, and whatever was collected so far is returned.
			for (AttributeAdapter attr : table.getTableEntryAttributes()) {
				result.put(attr, table.canWriteAttributeValue(attr));

			}
		} catch (Exception e) {
			// TODO Message
		}
		return result;
	}

	/***************************************************************************
	 * QC is not supporting soft delete
	 **************************************************************************/
	@Override
	public boolean addTemporaryAttributes(ITableAdapter table,
			ITableEntryAdapter parentAdap, Object objectType) {
		// Reports success without changing anything.
		return true;
	}

	@Override
	public boolean unSoftDeleteRecursively(ITableAdapter table,
			ITableEntryAdapter entry, Object objectType) {
		// Reports success without changing anything.
		return true;
	}

	/**
	 * Method returns a list of the system attributes of the table
	 * 
	 * @param table
	 * @param parent
	 * @param objectType
	 */
	@Override
	public List<AttributeAdapter> getChangedAttributesOnCreate(
			ITableAdapter table, ITableEntryAdapter parent, Object objectType) {
		List<AttributeAdapter> result = new ArrayList<AttributeAdapter>();
		try {
			// The table must not be null; only system attributes are kept.
			for (AttributeAdapter attrAdap : table.getTableEntryAttributes()) {
				if (attrAdap.isSystemAttribute())
					result.add(attrAdap);
			}
		} catch (ConnectionException e) {
			// TODO MessageService
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the new entry, every sibling after it and all of their descendants. The entry must
	 * not be null; null is returned if it is not found or any lookup fails.
	 */
	@Override
	public List<ITableEntryAdapter> getChangedEntriesOnCreate(
			ITableAdapter table, ITableEntryAdapter entry, Object objectType) {
		ITableEntryAdapter parent = entry.getParent();
		int indexofNew = 0;
		List<ITableEntryAdapter> tmp = new ArrayList<ITableEntryAdapter>();
		List<ITableEntryAdapter> result = new ArrayList<ITableEntryAdapter>();
		if (parent != null) {
			try {
				indexofNew = parent.getEntries().indexOf(entry);
				if (indexofNew < 0)
					return null;
				// Includes the new entry itself: siblings [a, b, new, c] give [new, c].
				tmp.addAll(parent.getEntries().subList(indexofNew,
						parent.getEntries().size()));
			} catch (ConnectionException e) {
				// TODO MessageService
				e.printStackTrace();
				return null;
			}
		} else {
			try {
				indexofNew = table.getEntries().indexOf(entry);
				if (indexofNew < 0)
					return null;
				tmp.addAll(table.getEntries().subList(indexofNew,
						table.getEntries().size()));
			} catch (ConnectionException e) {
				// TODO MessageService
				e.printStackTrace();
				return null;
			}
		}
		// With this loop all the children from the changed entries will be
		// checked
		while (!tmp.isEmpty()) {
			result.add(tmp.get(0));
			try {
				tmp.addAll(tmp.get(0).getEntries());
			} catch (ConnectionException e) {
				// TODO MessageService
				e.printStackTrace();
				return null;
			}
			tmp.remove(0);
		}
		return result;
	}

	/**
	 * Method returns the Object Access as a bit mask: a lock bit, a delete
	 * bit, five always set bits and a write bit.
	 */

	@Override
	public int getObjectAccessForNewEntry(ITableAdapter table,
			ITableEntryAdapter parent, Object objectType) {
		// Bit layout of the result: bit 7 lock, bit 6 delete, bits 1 to 5 always set, bit 0 write.
		int result = 0;
		try {
			if (table instanceof ISharedEditableAdapter
					&& parent != null
					&& ((ISharedEditableAdapter) table).canLockEntry(parent)) {
				// Locking is only checked with a parent, so without one this bit stays 0.
				result++;
			}
		} catch (ConnectionException e1) {
			// TODO Message Service
			e1.printStackTrace();
		}
		result = result << 1;
		if (parent != null) {
			try {
				if (parent.canDelete()) {
					// A ConnectionException below is treated as "not allowed" and the bit stays
					// clear.
					result++;
				}
			} catch (ConnectionException e) {
			}
			// For example, a parent that can be deleted and written gives 127 (255 if it can also
			// be locked), and a parent with no rights gives 62.
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			try {
				if (parent.canWrite()) {
					result++;
				}
			} catch (ConnectionException e) {
			}
		} else {
			// Without a parent, the delete bit is always set and write depends on the table's
			// WRITE mode, giving 127 or 126.
			result = 1;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			result++;
			result = result << 1;
			try {
				if (table.canOpenMode(IEditableAdapter.OpenMode.WRITE)) {
					result++;
				}
			} catch (ConnectionException e) {
			}

		}
		return result;
	}

	@Override
	public boolean supportOfEntrySpecificAttributes(ITableAdapter table,
			ITableEntryAdapter parent, Object objectType) {
		// Every entry of a table shares the same attribute set.
		return false;
	}

	/**
	 * Method returns the default Values of a newly created entry not supported
	 * 
	 * @param table
	 * @param parent
	 * @param objectType
	 * @return always null
	 */

	@Override
	public Map<AttributeAdapter, AttributeValueAdapter> getDefaultValuesOnCreate(
			ITableAdapter table, ITableEntryAdapter parent, Object objectType) {
		// Null means no defaults are supplied.
		return null;
	}

	/***************************************************************************
	 * QC is not supporting the delete entries action of the delete call
	 **************************************************************************/
	@Override
	public List<ITableEntryAdapter> getChangedEntriesOnDelete(
			ITableEntryAdapter entryToDelete) {
		// Null means no other entries are affected.
		return null;
	}

	@Override
	public List<AttributeAdapter> getChangedAttributesOnDelete(
			ITableEntryAdapter entryToDelete) {
		return null;
	}

	/***************************************************************************
	 * QC is not supporting changed Entries on Attribute Change
	 **************************************************************************/
	@Override
	public List<ITableEntryAdapter> getChangedEntriesOnAttributeChange(
			ITableEntryAdapter changedEntry,
			Map<AttributeAdapter, AttributeValueAdapter> changedAttributes) {

		// Null means no other entries change.
		return null;
	}

	/**
	 * Method returns a List of the "Last Modified By" and "Last Modified On"
	 * attributes of the entry's table, where present
	 * 
	 * @param changedEntry
	 * @param changedAttributes
	 * @return list of Autributes
	 * 
	 */
	@Override
	public List<AttributeAdapter> getChangedAttributesOnAttributeChange(
			ITableEntryAdapter changedEntry,
			Map<AttributeAdapter, AttributeValueAdapter> changedAttributes) {
		// The attributes are looked up by display name and missing ones are skipped. If a lookup
		// fails, the attributes found so far are returned.
		List<AttributeAdapter> result = new LinkedList<AttributeAdapter>();
		try {
			AttributeAdapter attr = changedEntry.getTable()
					.getTableEntryAttribute("Last Modified By");
			if (attr != null)
				result.add(attr);
			attr = changedEntry.getTable().getTableEntryAttribute(
					"Last Modified On");
			if (attr != null)
				result.add(attr);
		} catch (ConnectionException e) {
			// TODO MessageService
			e.printStackTrace();
		}
		return result;
	}

}
