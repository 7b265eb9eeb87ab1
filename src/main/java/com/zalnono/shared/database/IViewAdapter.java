/*
 * Contract for a named view over one table, which getModule returns, with a list of columns, a
 * replaceable filter and a visibility check for each entry.
 */
package com.zalnono.shared.database;

import com.zalnono.shared.database.exception.ConnectionException;

import java.util.List;

/**
 * A named view of a table: its columns and its filter.
 */
public interface IViewAdapter {

	ITableAdapter getModule();

	String getName();

	List<? extends IColumnAdapter> getColumns() throws ConnectionException;

	IFilterAdapter getFilter() throws ConnectionException;

	void setFilter(IFilterAdapter filter) throws ConnectionException;

	void addColumn(IColumnAdapter column) throws ConnectionException;

	boolean isVisible(ITableEntryAdapter entry) throws ConnectionException;
}
