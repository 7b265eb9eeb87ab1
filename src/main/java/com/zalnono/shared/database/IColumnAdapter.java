package com.zalnono.shared.database;

/**
 * A column of a view: a title, the attribute it shows and its width.
 */
public interface IColumnAdapter {

	String getTitle();

	AttributeAdapter getAttribute();

	int getWidth();
}
