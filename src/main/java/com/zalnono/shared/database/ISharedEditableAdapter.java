package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

/**
 * An editable item whose entries can be locked one by one.
 */
public interface ISharedEditableAdapter extends IEditableAdapter {

	boolean canLockEntry(ITableEntryAdapter entry) throws ConnectionException;
}
