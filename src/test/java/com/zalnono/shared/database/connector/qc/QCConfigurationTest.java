/*
 * Exercises QCConfiguration against real tables on the server. It covers the write access of the
 * attributes offered for a new child, the access value for a new entry, the entries that a create
 * marks as changed, and the attributes that change along with an edited one. Access values are
 * compared as whole numbers for each user, so alice and bob get different values, and a table that
 * also implements ISharedEditableAdapter gets a different value again.
 */
package com.zalnono.shared.database.connector.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.ISharedEditableAdapter;
import com.zalnono.shared.database.ITableAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.config.QCConfiguration;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QCConfigurationTest extends AlmTestBase {

	private static final String REQUIREMENTS = "DEFAULT/Demo/Requirements (Root Table)";
	private final QCConfiguration config = new QCConfiguration();

	@Test
	void newChildAttributesCarryTheirWriteAccess() throws Exception {
		// Keyed by attribute title, with one Boolean for each of the eight attributes of the
		// requirements table.
		Map<String, Boolean> access = config.getNewChildAttributeAdaptersWithAccessWrite(table(alice(), REQUIREMENTS), null, null)
				.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getTitle(), Map.Entry::getValue));
		assertEquals(8, access.size());
		assertTrue(access.get("Name"));
		assertEquals(false, access.get("Req ID"));
	}

	@Test
	void objectAccessForANewEntry() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		// For alice the value is the same with or without a parent entry.
		assertEquals(127, config.getObjectAccessForNewEntry(table, entry(table, "Reports"), null));
		assertEquals(127, config.getObjectAccessForNewEntry(table, null, null));
		QCTable bobs = table(bob(), REQUIREMENTS);
		// bob, who lacks rights that alice has elsewhere in these tests, gets a smaller value for
		// the same entry.
		assertEquals(62, config.getObjectAccessForNewEntry(bobs, entry(bobs, "Reports"), null));
		// A dynamic proxy that answers true to every method, so the configuration sees an editable
		// shared table; this works only if the configuration calls just boolean methods on it.
		ITableAdapter shared = (ITableAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ITableAdapter.class, ISharedEditableAdapter.class }, (proxy, method, args) -> true);
		// The entry still comes from alice's real table; only the table argument changes.
		assertEquals(255, config.getObjectAccessForNewEntry(shared, entry(table, "Reports"), null), "the entry can be locked");
	}

	@Test
	void changedEntriesOnCreate() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		// The expected lists are exact and ordered; for Reports, the following top entry Single
		// sign-on comes before the descendants of Reports.
		assertEquals(List.of("Monthly report", "Export", "CSV export"),
				names(config.getChangedEntriesOnCreate(table, entry(table, "Monthly report"), null)));
		assertEquals(List.of("Reports", "Single sign-on", "Monthly report", "Export", "CSV export"),
				names(config.getChangedEntriesOnCreate(table, entry(table, "Reports"), null)));
	}

	@Test
	void lastModifiedAttributesChangeWithAnAttribute() throws Exception {
		ITableEntryAdapter rules = entry(table(alice(), REQUIREMENTS), "Password rules");
		// Changing any attribute of a Demo requirement also changes the two last-modified
		// attributes.
		assertEquals(List.of("Last Modified By", "Last Modified On"), config.getChangedAttributesOnAttributeChange(rules, null)
				.stream().map(AttributeAdapter::getTitle).collect(Collectors.toList()));
		ITableEntryAdapter mobile = entry(table(alice(), "DEFAULT/Mobile/Requirements"), "App starts offline");
		// A Mobile requirement gets an empty list, not null.
		assertEquals(List.of(), config.getChangedAttributesOnAttributeChange(mobile, null));
	}
}
