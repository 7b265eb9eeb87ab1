package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

/**
 * An item that can be opened for reading or for writing.
 */
public interface IEditableAdapter {

	enum OpenMode {
		READ, WRITE
	}

	boolean canOpenMode(OpenMode mode) throws ConnectionException;
}
