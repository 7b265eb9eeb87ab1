/*
 * Immutable description of one attribute: its name, value type and flags for where it applies.
 * getId and getTitle both return the name, so two attributes share an ID exactly when they share a
 * name.
 */
package com.zalnono.shared.database;

/**
 * The definition of an attribute: its name, type and where it may be written.
 */
public class AttributeAdapter {

	public enum AttributeAdapterType {
		STRING, INTEGER, LONG, FLOAT, DOUBLE, DATE, RICH_TEXT, RICHTEXT_WITH_OLE, HTML, SINGLEENUM,
		MULTIENUM, UNKNOWN
	}

	private final String name;
	private final AttributeAdapterType type;
	private final boolean tableAttribute;
	private final boolean objectAttribute;
	private final boolean systemAttribute;
	private final boolean canWriteDefinition;

	/**
	 * Every field is final and set only here, so an instance cannot change after construction and
	 * callers must choose all six values up front.
	 */
	public AttributeAdapter(String name, AttributeAdapterType type, boolean tableAttribute,
			boolean objectAttribute, boolean systemAttribute, boolean canWriteDefinition) {
		this.name = name;
		this.type = type;
		this.tableAttribute = tableAttribute;
		this.objectAttribute = objectAttribute;
		this.systemAttribute = systemAttribute;
		this.canWriteDefinition = canWriteDefinition;
	}

	public String getId() {
		return name;
	}

	public String getTitle() {
		return name;
	}

	public AttributeAdapterType getType() {
		return type;
	}

	public boolean isSystemAttribute() {
		return systemAttribute;
	}

	public boolean canWriteDefinition() {
		return canWriteDefinition;
	}
}
