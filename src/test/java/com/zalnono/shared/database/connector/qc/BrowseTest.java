/*
 * Checks how a connected QCDatabase exposes the server tree: domains, then projects, then for each
 * project a root table and a folder for requirements and for tests, nested down to the folder
 * tables. Unique IDs are paths built from the item names. getDatabaseItemByPath resolves such a
 * path back to an item of the requested class, or gives null. QCReqDatabase and QCTestsDatabase
 * are checked to list only their own kind.
 */
package com.zalnono.shared.database.connector.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zalnono.shared.database.IContainerAdapter;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCReqDatabase;
import com.zalnono.shared.database.connector.qc.impl.database.QCTestsDatabase;
import com.zalnono.shared.database.connector.qc.impl.table.QCRequirementsTable;
import com.zalnono.shared.database.connector.qc.impl.table.QCTestsTable;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BrowseTest extends AlmTestBase {

	/**
	 * Unchecked cast: callers pass only items the test knows to be containers, such as domains,
	 * projects and folders.
	 */
	private static List<? extends IDatabaseItemAdapter> children(IDatabaseItemAdapter item) throws Exception {
		return ((IContainerAdapter) item).getChildren();
	}

	@Test
	void browsesDomainsProjectsFoldersAndTables() throws Exception {
		QCDatabase database = alice();
		assertEquals(List.of("DEFAULT", "QA"), names(database.getChildren()));
		IDatabaseItemAdapter domain = database.getChildren().get(0);
		assertEquals(List.of("Demo", "Mobile"), names(children(domain)));
		IDatabaseItemAdapter demo = children(domain).get(0);
		assertEquals("DEFAULT/Demo", demo.getUniqueID());
		List<? extends IDatabaseItemAdapter> items = children(demo);
		// Each root appears twice: a table suffixed "(Root Table)" that holds its entries, then a
		// folder of the same base name that holds the sub-folders.
		assertEquals(List.of("Requirements (Root Table)", "Requirements", "Subject (Root Table)", "Subject"), names(items));
		assertInstanceOf(QCRequirementsTable.class, items.get(0));
		assertInstanceOf(QCTestsTable.class, items.get(2));
		assertEquals("DEFAULT/Demo/Requirements (Root Table)", items.get(0).getUniqueID());
		// Login has no sub-folders, so it is listed as a table only, while Reports is listed both
		// as a table and as a folder.
		assertEquals(List.of("Login", "Reports (Root Table)", "Reports"), names(children(items.get(1))));
		// Index 2 is the Reports folder, and its first child is the Export table.
		IDatabaseItemAdapter export = children(children(items.get(1)).get(2)).get(0);
		assertEquals("DEFAULT/Demo/Requirements/Reports/Export", export.getUniqueID());
		// getProject climbs from a nested table to the project, which equals the item reached by
		// browsing.
		assertEquals(demo, ((QCRequirementsTable) export).getProject());
		// folders without sub-folders are tables alone
		assertEquals(List.of(QCRequirementsTable.class, QCTestsTable.class),
				children(children(domain).get(1)).stream().map(Object::getClass).collect(Collectors.toList()));
	}

	@Test
	void reqAndTestsDatabasesListTheirOwnFolders() throws Exception {
		QCDatabase requirements = open(new QCReqDatabase(), "alice", "alice-pw");
		assertEquals(List.of("Requirements (Root Table)", "Requirements"),
				names(children(children(requirements.getChildren().get(0)).get(0))));
		QCDatabase tests = open(new QCTestsDatabase(), "alice", "alice-pw");
		assertEquals(List.of("Subject (Root Table)", "Subject"), names(children(children(tests.getChildren().get(0)).get(0))));
	}

	@Test
	void findsAnItemByItsPath() throws Exception {
		QCDatabase database = alice();
		QCTestsTable login = database.getDatabaseItemByPath("DEFAULT/Demo/Subject/Regression/Login", QCTestsTable.class);
		assertEquals("DEFAULT/Demo/Subject/Regression/Login", login.getUniqueID());
		// A path that ends at a folder rather than a table gives null when a table class is
		// requested.
		assertNull(database.getDatabaseItemByPath("DEFAULT/Demo/Subject/Regression", QCTestsTable.class));
		// Each of these gives null rather than an exception: an unknown domain, a misspelled
		// segment, a correct path requested with the wrong table class, and a path that continues
		// past a table.
		assertNull(database.getDatabaseItemByPath("NOPE/Demo", QCDatabase.class));
		assertNull(database.getDatabaseItemByPath("DEFAULT/Typo/Demo/Subject (Root Table)", QCTestsTable.class));
		assertNull(database.getDatabaseItemByPath("DEFAULT/Demo/Subject (Root Table)", QCRequirementsTable.class));
		assertNull(database.getDatabaseItemByPath("DEFAULT/Demo/Subject (Root Table)/Smoke", QCTestsTable.class));
	}
}
