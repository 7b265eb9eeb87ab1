package com.zalnono.shared.qualitycenter.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An entity of the ALM server: its type (requirement, test, test-folder) and its fields.
 */
public class QCEntity {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public QCEntity(String name) {
		this.name = name;
	}

	/**
	 * The entity type, not the value of the field "name".
	 */
	public String getName() {
		return name;
	}

	public String getAttribute(String attributeName) {
		return attributes.get(attributeName);
	}

	public void setAttribute(String attributeName, String value) {
		attributes.put(attributeName, value);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
