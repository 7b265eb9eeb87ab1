package com.zalnono.shared.database;

/**
 * A value of an attribute together with its type.
 */
public class AttributeValueAdapter {

	private final Object value;
	private final AttributeAdapter.AttributeAdapterType type;

	public AttributeValueAdapter(Object value, AttributeAdapter.AttributeAdapterType type) {
		this.value = value;
		this.type = type;
	}

	/**
	 * The value as text; null for no value.
	 */
	public String getString() {
		return value == null ? null : value.toString();
	}
}
