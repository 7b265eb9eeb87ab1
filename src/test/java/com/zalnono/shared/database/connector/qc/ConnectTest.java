/*
 * Checks the connection life cycle of QCDatabase through the events that its listeners receive:
 * success, failed login, missing parameters, a listener that repairs the parameters, and the pause
 * before a retry. The tests fix the event type numbers and their order as recorded in the events
 * list. A direct QCCommunicator check covers the null or false answers for unknown domains and
 * projects.
 */
package com.zalnono.shared.database.connector.qc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnono.shared.database.connector.qc.connection.QCCommunicator;
import com.zalnono.shared.database.connector.qc.impl.database.QCDatabase;
import com.zalnono.shared.database.exception.ConnectionClosedException;
import com.zalnono.shared.database.msg.DbMsgService;

import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectTest extends AlmTestBase {

	@Test
	void connectAndDisconnectReachTheListener() {
		QCDatabase database = alice();
		assertTrue(database.isConnected());
		assertTrue(database.disconnect());
		assertFalse(database.isConnected());
		// Connect is expected to raise 4 and disconnect to raise 16, in that order.
		assertEquals(List.of(4, 16), eventTypes());
	}

	@Test
	void wrongPasswordFailsWithEvent1() {
		QCDatabase database = open(new QCDatabase(), "alice", "wrong");
		assertFalse(database.isConnected());
		assertEquals(List.of(1), eventTypes());
	}

	@Test
	void missingParameterGivesEvent8AndNoServerCall() {
		// Each row holds host, username, password and the expected message; an empty username
		// counts as missing, just as null does.
		String[][] cases = { { null, "alice", "alice-pw", "Missing Host" }, { host, "", "alice-pw", "Missing Username" },
				{ host, "alice", null, "Missing Password" } };
		for (String[] missing : cases) {
			// The list is shared across the loop rounds, so clearing it limits each assertion to
			// the events of its own case.
			events.clear();
			QCDatabase database = new QCDatabase();
			database.init(new DbMsgService());
			database.getEventCtrl().addListener(events::add);
			database.setParams(params(missing[0], missing[1], missing[2]));
			assertFalse(database.connect());
			// Only event 8, carrying the message: parameters are checked before any server call,
			// so the failed-login event 1 never appears.
			assertEquals(List.of(8), eventTypes(), "no attempt, so no event 1");
			assertEquals(missing[3], events.get(0).getMessage());
		}
	}

	@Test
	void listenerThatCorrectsTheParametersMakesConnectRetry() {
		QCDatabase database = new QCDatabase();
		database.init(new DbMsgService());
		database.getEventCtrl().addListener(event -> {
			if (event.getType() == 1) {
				database.setParams(params(host, "alice", "alice-pw"));
				// Setting state 1 on the failure event makes connect try again with the corrected
				// parameters, so connect returns true.
				event.setState(1);
			}
		});
		database.getEventCtrl().addListener(events::add);
		database.setParams(params(host, "alice", "wrong"));
		assertTrue(database.connect());
		// The recording listener still sees the failure event 1 before the success event 4.
		assertEquals(List.of(1, 4), eventTypes());
	}

	@Test
	void retryPauseAndAutoConnectOfClosedConnection() throws Exception {
		QCDatabase database = open(new QCDatabase(), "alice", "wrong");
		database.setParams(params(host, "alice", "alice-pw"));
		// Correct parameters do not help yet, because the failed attempt inside open started the
		// retry pause.
		assertFalse(database.connect(), "a failed connect starts the retry pause");
		assertThrows(ConnectionClosedException.class, database::getChildren);
		// Outlasts the pause; the test relies on the pause being shorter than 1100 ms.
		Thread.sleep(1100);
		assertEquals(2, database.getChildren().size(), "checkConnection connects again after the pause");
		// Expected order: 1 from the failed open, 4 from the reconnect inside getChildren, then 2.
		assertEquals(List.of(1, 4, 2), eventTypes());
	}

	@Test
	void unknownDomainOrProjectGivesNoAnswer() throws Exception {
		QCDatabase database = alice();
		// A separate communicator with its own parameters; unknown names give null or false rather
		// than an exception.
		QCCommunicator comm = new QCCommunicator(database, new DbMsgService());
		comm.setConnectionParams(host, "alice", "alice-pw");
		assertNull(comm.getRequirementFieldNames("NOPE", "Demo"));
		assertNull(comm.getTestFolders("DEFAULT", "Nope", 2));
		assertFalse(comm.canCreateRequirement("QA", "Demo"));
		// The map goes from a field key to its title, for example owner to Designer.
		assertEquals("Designer", comm.getTestFieldNames("DEFAULT", "Demo").get("owner"));
	}
}
