/*
 * Checks QCIdBuilder, which turns connection parameters into a short id string and back, describes
 * a connection, and compares two parameter maps at a given depth. Ids drop the URL scheme from the
 * host, then add the table and the object as query parts, with the object written under the key
 * id.
 */
package com.zalnono.shared.database.connector.qc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.database.manager.ExtensionException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QCIdBuilderTest {

	private final QCIdBuilder builder = new QCIdBuilder();

	@Test
	void buildsAnIdAndReadsItBack() throws Exception {
		String id = builder.buildId(Map.of("host", "http://alm.example:8080/qcbin", "table", "Demo/Login", "object", "7"));
		assertEquals("alm.example:8080/qcbin?table=Demo/Login&id=7", id);
		Map<String, String> params = new HashMap<>();
		assertTrue(builder.deserializeParams(params, id));
		// Reading back gives the host without its scheme and turns id back into object.
		assertEquals(Map.of("host", "alm.example:8080/qcbin", "table", "Demo/Login", "object", "7"), params);

		// Without an object the id ends after the table, and https is dropped as well.
		assertEquals("alm.example?table=T", builder.buildId(Map.of("host", "https://alm.example", "table", "T")));
		params.clear();
		assertTrue(builder.deserializeParams(params, "alm.example?id=7"));
		// Reading drops an id that has no table.
		assertEquals(Map.of("host", "alm.example"), params, "an object without a table is dropped");
		// A null id makes reading return false.
		assertFalse(builder.deserializeParams(params, null));
	}

	@Test
	void describesAndComparesConnections() {
		// Gives username@host when a username is set, and the host alone otherwise.
		assertEquals("alice@alm.example", builder.getDescription(Map.of("host", "alm.example", "username", "alice")));
		assertEquals("alm.example", builder.getDescription(Map.of("host", "alm.example")));

		Map<String, String> alice = Map.of("host", "http://alm.example", "username", "alice");
		Map<String, String> bob = Map.of("host", "alm.example", "username", "bob");
		Map<String, String> elsewhere = Map.of("host", "other.example", "username", "alice");
		// Depth -1 matches even different hosts, depth 0 compares hosts without their scheme, and
		// depth 1 also compares the username.
		assertTrue(builder.equals(alice, elsewhere, -1));
		assertTrue(builder.equals(alice, bob, 0), "the scheme does not count");
		assertFalse(builder.equals(alice, elsewhere, 0));
		assertFalse(builder.equals(alice, bob, 1));
		assertTrue(builder.equals(alice, Map.of("host", "alm.example", "username", "alice"), 1));
	}

	@Test
	void refusesAMissingTableOrObject() {
		ExtensionException noTable = assertThrows(ExtensionException.class,
				() -> builder.buildId(Map.of("host", "alm.example", "object", "7")));
		// An object needs a table: buildId refuses an object without a table, and
		// serializeObjectParams refuses a table without an object.
		assertEquals("Missing Table", noTable.getMessage());
		ExtensionException noObject = assertThrows(ExtensionException.class,
				() -> builder.serializeObjectParams(new StringBuilder(), Map.of("table", "T")));
		assertEquals("Missing Object", noObject.getMessage());
	}
}
