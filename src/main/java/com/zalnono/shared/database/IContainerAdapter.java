package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

/**
 * A database item that holds other items.
 */
public interface IContainerAdapter extends IDatabaseItemAdapter {

	List<? extends IDatabaseItemAdapter> getChildren() throws ConnectionException;
}
