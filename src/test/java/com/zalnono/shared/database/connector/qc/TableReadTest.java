/*
 * Reads requirement and test tables through QCTable and checks the attribute definitions, the
 * entry tree, values, default view columns and object counts. Several tests open a fresh table so
 * that the call under test is the first one made on it. Further tests cover reloading after
 * another connection has changed the server, retrying a load that a closed connection stopped, and
 * moving entries between parents in memory.
 */
package com.zalnono.shared.database.connector.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeAdapter.AttributeAdapterType;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.IColumnAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.connector.qc.impl.entity.Test;
import com.zalnono.shared.database.connector.qc.impl.entity.TestFolder;
import com.zalnono.shared.database.connector.qc.impl.structure.QCDirectory;
import com.zalnono.shared.database.connector.qc.impl.structure.QCFolder;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;
import com.zalnono.shared.database.exception.ConnectionClosedException;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

class TableReadTest extends AlmTestBase {

	private static final String REQUIREMENTS = "DEFAULT/Demo/Requirements (Root Table)";
	private static final String TESTS = "DEFAULT/Demo/Subject (Root Table)";

	/**
	 * Looks the attribute up by title on the entry's own table and returns its value as a string.
	 */
	private static String value(ITableEntryAdapter entry, String title) throws Exception {
		return entry.getAttributeValue(entry.getTable().getTableEntryAttribute(title)).getString();
	}

	@org.junit.jupiter.api.Test
	void readsARequirementsTable() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		// Looking up one attribute by title before the full list has been read must still give the
		// right attribute.
		assertEquals("Priority", table.getTableEntryAttribute("Priority").getTitle(), "asked for first");
		// An unknown title gives null rather than an exception.
		assertNull(table.getTableEntryAttribute("No such"));
		// tableEntryAttributeExists, getAttributesCount and tableAttributeExists each run as the
		// first call on a fresh table, so each must work without a prior load.
		assertTrue(table(alice(), REQUIREMENTS).tableEntryAttributeExists("Priority"));
		assertEquals(8, table(alice(), REQUIREMENTS).getAttributesCount());
		QCTable found = table(alice(), REQUIREMENTS);
		assertTrue(found.tableAttributeExists("Priority"));
		assertFalse(found.tableAttributeExists("No such"));
		Map<String, AttributeAdapter> attributes = table.getTableEntryAttributes().stream()
				.collect(Collectors.toMap(AttributeAdapter::getTitle, attribute -> attribute));
		assertEquals(Set.of("Req ID", "Name", "Description", "Parent ID", "Type", "Priority", "Last Modified By",
				"Last Modified On"), attributes.keySet());
		assertTrue(attributes.get("Name").canWriteDefinition());
		assertFalse(attributes.get("Req ID").canWriteDefinition());
		// Description is typed HTML and Name is a plain string.
		assertEquals(AttributeAdapterType.HTML, attributes.get("Description").getType());
		assertEquals(AttributeAdapterType.STRING, attributes.get("Name").getType());

		assertEquals(List.of("Login", "Reports", "Single sign-on"), names(table.getEntries()));
		// The first child of Login.
		ITableEntryAdapter rules = table.getEntries().get(0).getEntries().get(0);
		assertEquals("Password rules", rules.getName());
		assertEquals(List.of("Lockout"), names(rules.getEntries()));
		assertEquals("2-High", value(rules, "Priority"));
		assertEquals("2", value(rules, "Req ID"));
		// A field with no value, here Last Modified By on Lockout, reads back as an empty string,
		// not null.
		AttributeValueAdapter none = rules.getEntries().get(0).getAttributeValue(attributes.get("Last Modified By"));
		assertEquals("", none.getString());
		// getAllEntries walks depth first, with each parent before its children.
		assertEquals(List.of("Login", "Password rules", "Lockout", "Reports", "Monthly report", "Export", "CSV export",
				"Single sign-on"), names(table.getAllEntries()));
		// Counts all eight entries at every depth, matching getAllEntries.
		assertEquals(8, table.getObjectsCount());

		List<? extends IColumnAdapter> columns = table.getDefaultView().getColumns();
		// Maps each title to its width; the default view holds only these three columns.
		assertEquals(Map.of("Req ID", 100, "Name", 200, "Description", 300),
				columns.stream().collect(Collectors.toMap(IColumnAdapter::getTitle, IColumnAdapter::getWidth)));
	}

	@org.junit.jupiter.api.Test
	void readsATestsTable() throws Exception {
		QCTable table = table(alice(), TESTS);
		// The top entries of the tests root are folders.
		assertEquals(List.of("Smoke", "Regression"), names(table.getEntries()));
		ITableEntryAdapter regression = table.getEntries().get(1);
		assertEquals(List.of("Login", "Report prints"), names(regression.getEntries()));
		// Regression holds a sub-folder and a test side by side, and they are of different entity
		// classes.
		assertInstanceOf(TestFolder.class, regression.getEntries().get(0));
		assertInstanceOf(Test.class, regression.getEntries().get(1));
		// test 4 and folder 4 share the number and are both there
		assertEquals("4", regression.getID());
		assertEquals("4", regression.getEntries().get(1).getID());
		// Seven objects, counting folders and tests together.
		assertEquals(7, table.getObjectsCount());
		ITableEntryAdapter loginWorks = regression.getEntries().get(0).getEntries().get(0);
		assertEquals("Login works", loginWorks.getName());
		// Tests carry test titles such as Designer, and folders carry Folder Name.
		assertEquals("alice", value(loginWorks, "Designer"));
		assertEquals("Regression", value(regression, "Folder Name"));
		assertEquals(Set.of("Folder Name", "Test Name", "Description"),
				table.getDefaultView().getColumns().stream().map(IColumnAdapter::getTitle).collect(Collectors.toSet()));
	}

	@org.junit.jupiter.api.Test
	void aLoadThatTheClosedConnectionStopsIsTriedAgain() throws Exception {
		QCDatabase database = alice();
		// One table is left fully unloaded; the other gets its attributes but not its entries.
		QCTable unloaded = table(database, REQUIREMENTS);
		QCTable unlisted = table(database, TESTS);
		unlisted.getTableEntryAttributes();
		// With the password removed, loads after the disconnect cannot reconnect and throw
		// ConnectionClosedException.
		database.setParams(params(host, "alice", null));
		database.disconnect();
		assertThrows(ConnectionClosedException.class, unloaded::getAttributesCount);
		assertThrows(ConnectionClosedException.class, unlisted::getEntries);
		database.setParams(params(host, "alice", "alice-pw"));
		// Waits past the retry pause so that the next load reconnects with the restored password.
		Thread.sleep(1100);
		// The stopped loads were not kept as empty results: both tables now load fully.
		assertEquals(8, unloaded.getAttributesCount());
		assertEquals(List.of("Smoke", "Regression"), names(unlisted.getEntries()));
	}

	@org.junit.jupiter.api.Test
	void reloadShowsWhatChangedOnTheServer() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		ITableEntryAdapter signOn = entry(table, "Single sign-on");
		// A second connection edits the same requirement on the server and leaves the first
		// table's entries untouched.
		ITableEntryAdapter other = entry(table(alice(), REQUIREMENTS), "Single sign-on");
		AttributeAdapter name = other.getTable().getTableEntryAttribute("Name");
		other.setAttribute(name, new AttributeValueAdapter("SSO", AttributeAdapterType.STRING));

		assertSame(signOn, entry(table, "Single sign-on"), "cached until reloaded");
		// forceReloadContent(true) drops the held entries so that the new name is read from the
		// server.
		table.forceReloadContent(true);
		assertEquals("SSO", value(entry(table, "SSO"), "Name"));

		other.setAttribute(name, new AttributeValueAdapter("Single sign-on", AttributeAdapterType.STRING));
		// cleanUp also discards the held entries, so the next getEntries fetches again and sees
		// the restored name.
		table.cleanUp();
		assertEquals("Single sign-on", table.getEntries().get(2).getName());

		// the project holds folders beside its tables
		other.setAttribute(name, new AttributeValueAdapter("SSO", AttributeAdapterType.STRING));
		QCDirectory demo = (QCDirectory) table.getProject();
		// Reloading the project reaches the tables beneath it, so this table shows the new name.
		demo.forceReloadIfLoaded();
		assertEquals(List.of("Login", "Reports", "SSO"), names(table.getEntries()));
		((QCFolder) demo.getChildren().get(1)).forceReloadIfLoaded();
	}

	@org.junit.jupiter.api.Test
	void movesAndDetachesEntriesInMemory() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		ITableEntryAdapter login = entry(table, "Login");
		ITableEntryAdapter reports = entry(table, "Reports");
		ITableEntryAdapter rules = entry(table, "Password rules");

		// setParent moves the entry in memory: it is appended to the new parent's entries and
		// removed from the old parent's.
		rules.setParent(reports);
		assertSame(reports, rules.getParent());
		assertEquals(List.of("Monthly report", "Export", "Password rules"), names(reports.getEntries()));
		assertEquals(List.of(), names(login.getEntries()));

		// With a null parent the entry becomes a top entry, appended after the others.
		rules.setParent(null);
		assertNull(rules.getParent());
		assertEquals(List.of("Monthly report", "Export"), names(reports.getEntries()));
		assertEquals(List.of("Login", "Reports", "Single sign-on", "Password rules"), names(table.getEntries()));
		// Giving it a parent again removes it from the top list.
		rules.setParent(login);
		assertEquals(List.of("Login", "Reports", "Single sign-on"), names(table.getEntries()), "a top entry leaves the top");

		// A test folder may hold folders and tests, a requirement only requirements, and a test
		// nothing.
		assertEquals(List.of("test-folders", "tests"), table.getChildEntryTypes("test-folders").getEntryTypes());
		assertEquals(List.of("requirements"), table.getChildEntryTypes("requirements").getEntryTypes());
		assertEquals(List.of(), table.getChildEntryTypes("tests").getEntryTypes());
	}
}
