/*
 * Builds and parses identifier strings for QC connections under the prefix "qc". The serialize
 * hooks append the host without its scheme, then "?table=" and "&id=" parts. deserializeParams
 * splits such a string back into host, table and object entries. equals compares two parameter
 * maps by host, and also by username when the level is 1 or more.
 */
package com.zalnono.shared.database.connector.qc.impl;

import com.zalnono.shared.database.manager.ExtensionException;
import com.zalnono.shared.database.manager.IdBuilder;

import java.util.Map;

public class QCIdBuilder extends IdBuilder {

	// keys for data map
	public static final String ID_HOST = "host";
	public static final String ID_USERNAME = "username";

	public QCIdBuilder() {
		super("qc");
	}

	/**
	 * H=Host
	 */
	@Override
	protected void serializeConnectionParams(StringBuilder sb,
			Map<String, String> params) throws ExtensionException {
		String host = params.get(ID_HOST);

		// A missing host appends nothing and throws nothing, unlike the table and object hooks,
		// which throw on a missing value.
		if (host == null) {
			return;
		}

		sb.append(shortenHost(host));
	}

	@Override
	protected void serializeTableParams(StringBuilder sb,
			Map<String, String> params) throws ExtensionException {
		if (params == null)
			throw new ExtensionException("Missing Params");
		if (sb == null)
			throw new ExtensionException("Missing StringBuilder");

		String module = params.get("table");
		if (module == null)
			throw new ExtensionException("Missing Table");

		sb.append("?table=");
		sb.append(module);
	}

	@Override
	protected void serializeObjectParams(StringBuilder sb,
			Map<String, String> params) throws ExtensionException {
		if (sb == null)
			throw new ExtensionException("Missing StringBuilder");
		if (params == null)
			throw new ExtensionException("Missing Params");

		String obj = params.get("object");
		if (obj == null)
			throw new ExtensionException("Missing Object");

		sb.append("&id=");
		sb.append(obj);
	}

	/**
	 * H=Host
	 */
	@Override
	public boolean deserializeParams(Map<String, String> params, String id) {
		if (id == null) {
			return false;
		}
		
		int index = id.indexOf('?');
		if (index < 0) {
			params.put(ID_HOST, id);
			return true;
		}

		params.put(ID_HOST, id.substring(0, index));
		// The substring keeps the leading '?', so splitQuery is given a string such as
		// "?table=REQ&id=7".
		String query = id.substring(index);
		Map<String, String> queryValues = splitQuery(query);
		
		if(queryValues.containsKey("table")) {
			params.put("table", queryValues.get("table"));
		} else {
			// Without a table value, any id is ignored, so the object key is only set together
			// with the table key.
			return true;
		}
		
		if(queryValues.containsKey("id")) {
			params.put("object", queryValues.get("id"));
		}
		
		return true;
	}

	@Override
	public String getDescription(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		String username = params.get(ID_USERNAME);
		if (username != null)
			sb.append(username);
		// With no username the result is the host alone, e.g. "srv"; with one, it is "user@srv".
		if (sb.length() > 0)
			sb.append('@');
		sb.append(params.get(ID_HOST));
		return sb.toString();
	}

	@Override
	public boolean equals(Map<String, String> params1,
			Map<String, String> params2, int equalType) {

		// Connection
		if (equalType >= 0 && !equals(params1, params2, ID_HOST)) {
			String host1 = shortenHost(params1.get(ID_HOST));
			String host2 = shortenHost(params2.get(ID_HOST));

			if (host1 == null || host2 == null || !host1.equals(host2)) {
				return false;
			}
		}

		// UserName
		if (equalType >= 1 && !equals(params1, params2, ID_USERNAME)) {
			return false;
		}

		return true;
	}

	private String shortenHost(String host) {
		if (host == null) {
			return null;
		}
		
		// Only the first "://" is cut; everything after it is kept as the host.
		int httpIndex = host.indexOf("://");
		if (httpIndex > -1)
			return host.substring(httpIndex + 3);
		else
			return host;
	}

}
