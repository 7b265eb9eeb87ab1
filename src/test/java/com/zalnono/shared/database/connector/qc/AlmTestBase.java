/*
 * Gives each connector test a fresh AlmStandIn loaded from stubs/almstub/alm-data.xml, plus
 * helpers that open QCDatabase instances against it and inspect what they return. The open helper
 * runs init, listener registration, parameters and connect in that order, so events raised by
 * connect and by later calls land in the shared events list that eventTypes reads. The table,
 * entry and names helpers turn paths and names into adapters, and adapters back into name lists
 * for assertions.
 */
package com.zalnono.shared.database.connector.qc;

import almstub.AlmStandIn;
import com.zalnono.shared.database.IDatabaseItemAdapter;
import com.zalnono.shared.database.ITableEntryAdapter;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.connector.qc.impl.table.QCTable;
import com.zalnono.shared.database.events.IDbEvent;
import com.zalnono.shared.database.exception.ConnectionException;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the ALM stand-in on a free port with the shipped data for each test, and joins databases
 * to it as the loading program does.
 */
public abstract class AlmTestBase {

	protected AlmStandIn alm;
	protected String host;
	/**
	 * Collects, in arrival order, the events of every database opened through open in the current
	 * test; under JUnit's default lifecycle each test gets a new instance and so an empty list.
	 */
	protected final List<IDbEvent> events = new ArrayList<>();

	@BeforeEach
	void startAlm() throws Exception {
		alm = new AlmStandIn("stubs/almstub/alm-data.xml");
		// The port returned by start(0) goes into the URL that the databases connect to.
		host = "http://localhost:" + alm.start(0) + "/qcbin";
	}

	@AfterEach
	void stopAlm() {
		alm.stop();
	}

	protected static Map<String, String> params(String host, String username, String password) {
		Map<String, String> params = new HashMap<>();
		params.put(QCDatabase.ID_HOST, host);
		params.put(QCDatabase.ID_USERNAME, username);
		params.put(QCDatabase.ID_PASSWORD, password);
		return params;
	}

	/** Inits the database, listens to its events, hands over the parameters and connects. */
	protected <T extends QCDatabase> T open(T database, String username, String password) {
		database.init(new DbMsgService());
		// Registered before connect so that the connect event itself is recorded.
		database.getEventCtrl().addListener(events::add);
		database.setParams(params(host, username, password));
		database.connect();
		return database;
	}

	protected QCDatabase alice() {
		return open(new QCDatabase(), "alice", "alice-pw");
	}

	protected QCDatabase bob() {
		return open(new QCDatabase(), "bob", "bob-pw");
	}

	protected static QCTable table(QCDatabase database, String path) throws ConnectionException {
		return database.getDatabaseItemByPath(path, QCTable.class);
	}

	/** The entry of that name anywhere in the table. */
	protected static ITableEntryAdapter entry(QCTable table, String name) throws ConnectionException {
		// getAllEntries includes nested entries, and the first match wins on duplicate names;
		// orElseThrow makes a missing name fail the test with NoSuchElementException instead of
		// returning null.
		return table.getAllEntries().stream().filter(e -> e.getName().equals(name)).findFirst().orElseThrow();
	}

	protected static List<String> names(List<?> items) {
		// Items are either database items or table entries; any other object fails the cast.
		return items.stream().map(item -> item instanceof IDatabaseItemAdapter ? ((IDatabaseItemAdapter) item).getName()
				: ((ITableEntryAdapter) item).getName()).collect(Collectors.toList());
	}

	protected List<Integer> eventTypes() {
		return events.stream().map(IDbEvent::getType).collect(Collectors.toList());
	}
}
