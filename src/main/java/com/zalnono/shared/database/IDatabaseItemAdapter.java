package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

/**
 * An item of a database tree: the database itself, a directory, a folder or a table.
 */
public interface IDatabaseItemAdapter {

	String getName();

	String getUniqueID();

	IDatabaseItemAdapter getParent();

	IDatabaseAdapter getDatabase();

	String getURL() throws ConnectionException;

	boolean canDelete() throws ConnectionException;

	boolean deleteDatabaseItem(IDatabaseItemAdapter dbItem) throws ConnectionException;
}
