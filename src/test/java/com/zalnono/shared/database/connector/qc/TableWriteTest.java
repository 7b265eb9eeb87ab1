/*
 * Writes to the server through QCTable and its entries, then checks the outcome by reading again,
 * often through a new connection opened by serverValue. Refused writes do not throw: the entry
 * keeps and reports its old value. The tests cover rights per user, attribute changes, creating
 * entries below a given parent id, deleting entries, and write-mode locks that block another
 * connection until close.
 */
package com.zalnono.shared.database.connector.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.database.AttributeAdapter;
import com.zalnono.shared.database.AttributeAdapter.AttributeAdapterType;
import com.zalnono.shared.database.AttributeValueAdapter;
import com.zalnono.shared.database.IEditableAdapter.OpenMode;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.config.QCConfiguration;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;

import java.util.List;

import org.junit.jupiter.api.Test;

class TableWriteTest extends AlmTestBase {

	private static final String REQUIREMENTS = "DEFAULT/Demo/Requirements (Root Table)";
	private static final String TESTS = "DEFAULT/Demo/Subject (Root Table)";

	/** Sets the attribute of that title and gives back its value as read again. */
	private static String set(ITableEntryAdapter entry, String title, String value) throws Exception {
		AttributeAdapter attribute = entry.getTable().getTableEntryAttribute(title);
		entry.setAttribute(attribute, new AttributeValueAdapter(value, AttributeAdapterType.STRING));
		// Reading back right after the write shows whether it was accepted; a refused write
		// returns the old value.
		return entry.getAttributeValue(attribute).getString();
	}

	/** The value on the server, read through a new connection. */
	private String serverValue(String path, String name, String title) throws Exception {
		// A new alice connection, so the value comes from the server and not from an entry already
		// held.
		ITableEntryAdapter entry = entry(table(alice(), path), name);
		return entry.getAttributeValue(entry.getTable().getTableEntryAttribute(title)).getString();
	}

	@Test
	void permissionsFollowTheUsersRights() throws Exception {
		QCTable requirements = table(alice(), REQUIREMENTS);
		ITableEntryAdapter rules = entry(requirements, "Password rules");
		// alice may create, write and delete requirements; bob may do none of these on tests.
		assertTrue(requirements.canCreateEntries() && rules.canWrite() && rules.canDelete());
		QCTable tests = table(bob(), TESTS);
		ITableEntryAdapter smoke = entry(tests, "Smoke");
		assertFalse(tests.canCreateEntries() || smoke.canWrite() || smoke.canDelete());
	}

	@Test
	void changesAnAttributeValueOnTheServer() throws Exception {
		ITableEntryAdapter rules = entry(table(alice(), REQUIREMENTS), "Password rules");
		assertEquals("1-Critical", set(rules, "Priority", "1-Critical"));
		assertEquals("1-Critical", serverValue(REQUIREMENTS, "Password rules", "Priority"));
		// Req ID is not writable: the set is dropped and the server keeps 2.
		assertEquals("2", set(rules, "Req ID", "99"), "not editable");
		assertEquals("2", serverValue(REQUIREMENTS, "Password rules", "Req ID"));

		ITableEntryAdapter bobsLogin = entry(table(bob(), TESTS), "Login works");
		// The server refuses bob's rename, and the entry still reports the old name.
		assertEquals("Login works", set(bobsLogin, "Test Name", "Logout works"), "refused by the server");
		assertEquals("Login works", serverValue(TESTS, "Login works", "Test Name"));
	}

	@Test
	void createsARequirementUnderAFolder() throws Exception {
		QCTable table = table(alice(), REQUIREMENTS);
		ITableEntryAdapter reports = entry(table, "Reports");
		// The argument is the parent's id; 4 is Reports here, so the new requirement lands under
		// it.
		ITableEntryAdapter created = table.createTableEntryAt(4);
		// The server hands out 9, the next id after the eight existing requirements.
		assertEquals("9", created.getID());
		assertTrue(created.getName().startsWith("requirement "));
		assertSame(reports, created.getParent());
		// Appended after the two existing children of Reports, at index 2.
		assertEquals(created, reports.getEntries().get(2));
		assertEquals("4", serverValue(REQUIREMENTS, created.getName(), "Parent ID"));

		// Without a parent id the new entry becomes a top entry at the end.
		ITableEntryAdapter top = table.createTableEntry();
		assertEquals(List.of("Login", "Reports", "Single sign-on", top.getName()), names(table.getEntries()));
		// For this new top entry, the changed list holds only the entry itself.
		assertEquals(List.of(top), new QCConfiguration().getChangedEntriesOnCreate(table, top, null));
		QCTable unlisted = table(alice(), REQUIREMENTS);
		// Creating on a table whose entries were never listed still attaches the new entry to its
		// parent.
		assertEquals("Reports", unlisted.createTableEntryAt(4).getParent().getName(), "on a table not listed yet");
	}

	@Test
	void createsATestUnderATestFolder() throws Exception {
		QCTable table = table(alice(), TESTS);
		ITableEntryAdapter smoke = entry(table, "Smoke");
		// In the tests table, 3 is the id of the Smoke folder.
		ITableEntryAdapter created = table.createTableEntryAt(3);
		// Tests have ids of their own, separate from folder ids, so the new test gets 5.
		assertEquals("5", created.getID());
		assertEquals("test11", created.getName());
		assertEquals(List.of("Start page opens", "test11"), names(smoke.getEntries()));
		assertEquals("3", serverValue(TESTS, "test11", "Parent ID"));
		// Parent id 2 puts the new test among the top entries, after the folders.
		table.createTableEntryAt(2);
		assertEquals(List.of("Smoke", "Regression", "test11"), names(table.getEntries()));
		QCTable unlisted = table(alice(), TESTS);
		assertEquals("Smoke", unlisted.createTableEntryAt(3).getParent().getName(), "on a table not listed yet");
	}

	@Test
	void deletesAnEntry() throws Exception {
		// browsed down to the entry alone, as a user opens the tree
		QCTable table = table(alice(), REQUIREMENTS);
		// Reached through getEntries rather than entry, so only the levels along the path are
		// loaded.
		ITableEntryAdapter reports = table.getEntries().get(1);
		// Deletes Monthly report, the first child of Reports.
		assertTrue(table.deleteTableEntry(reports.getEntries().get(0)));
		assertEquals(List.of("Export"), names(reports.getEntries()));
		// The count drops from eight to seven.
		assertEquals(7, table.getObjectsCount());
		assertEquals(List.of("Login", "Password rules", "Lockout", "Reports", "Export", "CSV export",
				"Single sign-on"), names(table(alice(), REQUIREMENTS).getAllEntries()));

		// test 4 sits under folder 4, which has the same number
		QCTable tests = table(alice(), TESTS);
		ITableEntryAdapter regression = entry(tests, "Regression");
		// Report prints is test 4 under folder 4; the delete must remove only the test.
		assertTrue(tests.deleteTableEntry(entry(tests, "Report prints")));
		assertEquals(List.of("Login"), names(regression.getEntries()));
		assertEquals(List.of("Smoke", "Start page opens", "Regression", "Login", "Login works", "Wrong password is refused"),
				names(tests.getAllEntries()));

		// A top entry cannot be deleted through the table; the call returns false.
		assertFalse(table.deleteTableEntry(entry(table, "Login")), "a top entry");
		QCTable unlisted = table(alice(), TESTS);
		// An entry created on a table not listed yet can be deleted straight away.
		assertTrue(unlisted.deleteTableEntry(unlisted.createTableEntryAt(3)), "created on a table not listed yet");
		QCTable bobs = table(bob(), REQUIREMENTS);
		// bob's entries are listed before the delete attempt.
		bobs.getEntries();
		assertFalse(bobs.deleteTableEntry(entry(bobs, "Password rules")), "no right");
		// The refused delete left the server count at seven.
		assertEquals(7, table(alice(), REQUIREMENTS).getObjectsCount());
	}

	@Test
	void writeModeLocksTheEntriesUntilClosed() throws Exception {
		QCTable table = table(alice(), TESTS);
		// WRITE mode locks the table's entries on the server.
		assertTrue(table.openMode(OpenMode.WRITE));
		ITableEntryAdapter other = entry(table(alice(), TESTS), "Report prints");
		// While the lock holds, a rename from another connection is refused and reads back the old
		// name.
		assertEquals("Report prints", set(other, "Test Name", "Report is printed"), "locked");
		assertTrue(table.close());
		// Once close has released the locks, the same rename goes through.
		assertEquals("Report is printed", set(other, "Test Name", "Report is printed"));
	}
}
