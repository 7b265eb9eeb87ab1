package com.zalnono.shared.database.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Builds the ID of a database item from its parameters and reads them back. A connector writes
 * the three parts: the connection, the table ("table") and the object in it ("object").
 */
public abstract class IdBuilder {

	protected final String databaseType;

	public IdBuilder(String databaseType) {
		this.databaseType = databaseType;
	}

	/**
	 * The connection part always, the table part when the params name a table or an object, and
	 * the object part when they name an object.
	 */
	public String buildId(Map<String, String> params) throws ExtensionException {
		StringBuilder sb = new StringBuilder();
		serializeConnectionParams(sb, params);
		if (params.containsKey("table") || params.containsKey("object"))
			serializeTableParams(sb, params);
		if (params.containsKey("object"))
			serializeObjectParams(sb, params);
		return sb.toString();
	}

	protected abstract void serializeConnectionParams(StringBuilder sb, Map<String, String> params)
			throws ExtensionException;

	protected abstract void serializeTableParams(StringBuilder sb, Map<String, String> params)
			throws ExtensionException;

	protected abstract void serializeObjectParams(StringBuilder sb, Map<String, String> params)
			throws ExtensionException;

	public abstract boolean deserializeParams(Map<String, String> params, String id);

	public abstract String getDescription(Map<String, String> params);

	public abstract boolean equals(Map<String, String> params1, Map<String, String> params2, int equalType);

	/**
	 * True when both maps hold the same value, or none, under key.
	 */
	protected boolean equals(Map<String, String> params1, Map<String, String> params2, String key) {
		return Objects.equals(params1.get(key), params2.get(key));
	}

	/**
	 * Reads "key=value" pairs split by '&', with or without a leading '?'.
	 */
	protected Map<String, String> splitQuery(String query) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : query.replaceFirst("^\\?", "").split("&")) {
			int index = pair.indexOf('=');
			if (index > 0)
				values.put(pair.substring(0, index), pair.substring(index + 1));
		}
		return values;
	}
}
