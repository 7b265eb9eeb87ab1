/*
 * Immutable column of a view that returns its title, attribute and width exactly as they were
 * passed to the constructor.
 */
package com.zalnono.shared.database;

public class ColumnAdapter implements IColumnAdapter {

	private final String title;
	private final AttributeAdapter attribute;
	private final int width;

	public ColumnAdapter(String title, AttributeAdapter attribute, int width) {
		this.title = title;
		this.attribute = attribute;
		this.width = width;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public AttributeAdapter getAttribute() {
		return attribute;
	}

	@Override
	public int getWidth() {
		return width;
	}
}
