/*
 * Checks the connection factory and the server factory against a SAPSystem that setUp configures
 * afresh for every test. setUp registers four function handlers. Z_ADD_ITEM appends its ITEM to a
 * pending list kept in the SAP session, the commit and rollback BAPIs move that list into
 * committed or clear it, and the IDoc type listing fills two tables from IDOC_TYPES. The tests
 * open connections from properties, from destination files in the temporary directory or as
 * IDoc-only connections, then assert on metadata, services, transactions and errors. tearDown must
 * run after each test to restore the destinations property and shut the system down.
 */
package org.talend.sap.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.ISAPServer;
import org.talend.sap.ISAPTransaction;
import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDocReceiver;
import org.talend.sap.model.bapi.ISAPBapiTemplate;
import org.talend.sap.model.idoc.ISAPIDocType;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * Jobs C1-C5: connections from properties and destination files, IDoc-only connections, JCo settings and
 * transactions, plus the lifecycle of the servers the server factory creates.
 */
class SAPConnectionFactoryTest {

	/** the IDoc types SAP knows: message type, name, description */
	private static final String[][] IDOC_TYPES = { { "ORDERS", "ORDERS05", "Orders" }, { "DEBMAS", "DEBMAS07", "Customers" } };

	/**
	 * Taken from getInstance, so it is shared across tests; JCo settings made through it, as in
	 * middlewarePropertiesAndTraceReachJCo, are not undone by tearDown.
	 */
	private final ISAPConnectionFactory factory = SAPConnectionFactory.getInstance();
	/** the work SAP has committed */
	private final List<String> committed = new ArrayList<>();
	/**
	 * Rebuilt in every setUp and shut down in every tearDown, so no handler or session state
	 * carries over between tests.
	 */
	private SAPSystem sap;
	/**
	 * The value jco.destinations.dir had before setUp replaced it, or null when it was unset;
	 * tearDown puts it back.
	 */
	private String destinationsDir;

	/**
	 * JUnit gives each test a new empty directory, so destination files written by one test are
	 * never seen by another.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void setUp() {
		// System.setProperty returns the previous value, which is kept here so the global property
		// can be restored afterwards.
		destinationsDir = System.setProperty("jco.destinations.dir", dir.toString());
		// The logon user, language and partner release set here are the values
		// connectionFromProperties reads back through getMetadata.
		sap = new SAPSystem("start.test");
		sap.logon("ALICE", "s3cret!").language("DE").partner("start.test", "754");
		// a unit of work is kept in the session until it is committed or rolled back
		sap.function("Z_ADD_ITEM").importing("ITEM", JCoMetaData.TYPE_CHAR, 10).handler(f -> pending()
				.add(f.getImportParameterList().getString("ITEM")));
		// Only items pending in the same session as this commit call reach committed, which is
		// what transactionsRunInOneSession relies on to tell in-transaction calls from standalone
		// ones.
		sap.function("BAPI_TRANSACTION_COMMIT").handler(f -> committed.addAll(pending()));
		// Dropping the session's pending items means a rolled-back Z_ADD_ITEM never reaches
		// committed.
		sap.function("BAPI_TRANSACTION_ROLLBACK").handler(f -> pending().clear());
		// For each IDOC_TYPES row one message-to-type row goes into PT_MESSAGES and one
		// type-description row into PT_IDOCTYPES, so both tables end with two rows.
		sap.function("IDOCTYPES_LIST_WITH_MESSAGES").handler(f -> {
			JCoTable messages = f.getTableParameterList().getTable("PT_MESSAGES");
			JCoTable types = f.getTableParameterList().getTable("PT_IDOCTYPES");
			for (String[] type : IDOC_TYPES) {
				messages.appendRow();
				messages.setValue("MESTYP", type[0]);
				messages.setValue("IDOCTYP", type[1]);
				types.appendRow();
				types.setValue("IDOCTYP", type[1]);
				types.setValue("DESCRP", type[2]);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static List<String> pending() {
		// The list lives under the key "pending" in the current SAP session and is created on
		// first use; the unchecked cast holds because only this method stores that key.
		return (List<String>) SAPSystem.session().computeIfAbsent("pending", key -> new ArrayList<String>());
	}

	@AfterEach
	void tearDown() {
		// A null saved value means the property was unset before the test, so it is cleared;
		// passing null to System.setProperty would throw a NullPointerException.
		if (destinationsDir == null) {
			System.clearProperty("jco.destinations.dir");
		} else {
			System.setProperty("jco.destinations.dir", destinationsDir);
		}
		// Runs after the property restore so a failing shutdown cannot leave the temporary
		// directory set for later tests.
		sap.shutdown();
	}

	@Test
	void connectionFromProperties() throws Exception {
		// clientProperties supplies the host, user, password and language that setUp configured,
		// so the metadata assertions below compare against those values.
		ISAPConnection connection = factory.createConnection(sap.clientProperties());

		assertTrue(connection.isAlive());
		assertFalse(connection.isHana());
		assertEquals("ALICE", connection.getMetadata().getUser());
		assertEquals("DE", connection.getMetadata().getLanguage());
		assertEquals("754", connection.getMetadata().getPartnerRelease());
		assertEquals("start.test", connection.getProperties().getProperty(ISAPConnection.PROP_APPLICATION_SERVER_HOST));
		assertNotNull(connection.getStreamService());
		assertNotNull(connection.getODPService());
		connection.close();

		// isAlive was true while the system ran and turns false once it is shut down, even on the
		// closed connection.
		sap.shutdown();
		assertFalse(connection.isAlive());
	}

	@Test
	void badPropertiesAndWrongPasswordAreRefused() {
		// A null property set, an empty one, one holding a non-String key and an empty destination
		// name are all refused with IllegalArgumentException rather than SAPException.
		assertThrows(IllegalArgumentException.class, () -> factory.createConnection((Properties) null));
		assertThrows(IllegalArgumentException.class, () -> factory.createConnection(new Properties()));
		Properties malformed = new Properties();
		malformed.setProperty("client", "100");
		malformed.put(1, "jco.client.user");
		assertThrows(IllegalArgumentException.class, () -> factory.createConnection(malformed));
		assertThrows(IllegalArgumentException.class, () -> factory.createConnection(""));

		// Only the password differs from a working property set, so the SAPException must be a
		// configuration error with error group 103.
		Properties wrong = sap.clientProperties();
		wrong.setProperty(ISAPConnection.PROP_PASSWORD, "guess");
		SAPException e = assertThrows(SAPException.class, () -> factory.createConnection(wrong));
		assertTrue(e.isConfigurationError());
		assertEquals(103, e.getErrorGroup());
	}

	@Test
	void connectionByDestinationName() throws Exception {
		// The connection is not used; creating it from properties writes exactly one destination
		// file into the temporary directory, which the assertions then inspect.
		factory.createConnection(sap.clientProperties());
		// the provider stores the values encrypted
		File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".jcoDestination"));
		assertEquals(1, files.length);
		String stored = Files.readString(files[0].toPath());
		assertTrue(stored.contains("jco.client.passwd="));
		assertFalse(stored.contains("s3cret") || stored.contains("start.test") || stored.contains("ALICE"));
		// The copy under the name STORED lets the factory open it by destination name, and the
		// password read back must equal the one configured in setUp.
		Files.copy(files[0].toPath(), dir.resolve("STORED.jcoDestination"));

		ISAPConnection connection = factory.createConnection("STORED");
		assertTrue(connection.isAlive());
		assertEquals("s3cret!", connection.getProperties().getProperty(ISAPConnection.PROP_PASSWORD));

		// a plain file written by hand is read as it is
		try (Writer writer = Files.newBufferedWriter(dir.resolve("PLAIN.jcoDestination"))) {
			sap.clientProperties().store(writer, null);
		}
		assertEquals("ALICE", factory.createConnection("PLAIN").getMetadata().getUser());

		// A name without a matching file yields a SAPException whose message names the expected
		// file.
		SAPException e = assertThrows(SAPException.class, () -> factory.createConnection("MISSING"));
		assertTrue(e.getErrorMessage().contains("MISSING.jcoDestination' does not exists"), e.getErrorMessage());
	}

	@Test
	void idocOnlyConnection() throws Exception {
		// The second argument true makes an IDoc-only connection: IDoc metadata and IDoc sending
		// work, while the table, BAPI, BW and ODP services throw UnsupportedOperationException.
		ISAPConnection connection = factory.createConnection(sap.clientProperties(), true);

		List<String> names = new ArrayList<>();
		// The "*" pattern returns both types that the IDOCTYPES_LIST_WITH_MESSAGES handler lists;
		// the names are sorted before comparing because the order is not asserted.
		for (ISAPIDocType type : connection.getIDocMetadataService().createIDocTypeQuery().name("*").query()) {
			names.add(type.getName());
		}
		assertEquals(List.of("DEBMAS07", "ORDERS05"), names.stream().sorted().toList());
		assertNotNull(connection.getIDocService());
		assertThrows(UnsupportedOperationException.class, connection::getTableDataService);
		assertThrows(UnsupportedOperationException.class, connection::getTableMetadataService);
		assertThrows(UnsupportedOperationException.class, connection::getBapiService);
		assertThrows(UnsupportedOperationException.class, connection::getBapiMetadataService);
		assertThrows(UnsupportedOperationException.class, connection::getBWService);
		assertThrows(UnsupportedOperationException.class, connection::getODPService);

		// A second beginTransaction returns null while one is open, and commit ends the
		// transaction.
		ISAPTransaction transaction = connection.beginTransaction();
		assertNull(connection.beginTransaction());
		transaction.commit();
		assertFalse(transaction.isAlive());
	}

	@Test
	void middlewarePropertiesAndTraceReachJCo() {
		// Both the middleware properties and the trace settings are read back through JCo's static
		// getters, so they stay in effect for the rest of the JVM.
		Properties properties = new Properties();
		properties.setProperty("jco.middleware.snc_lib", "/opt/snc/libsapcrypto.so");
		properties.setProperty("jco.cpic_maxconv", "500");
		factory.setMiddleWareProperties(properties);
		factory.setTrace(4, dir.toString());

		assertEquals("/opt/snc/libsapcrypto.so", JCo.getMiddlewareProperty("jco.middleware.snc_lib"));
		assertEquals("500", JCo.getMiddlewareProperty("jco.cpic_maxconv"));
		assertEquals(4, JCo.getTraceLevel());
		assertEquals(dir.toString(), JCo.getTracePath());
	}

	@Test
	void transactionsRunInOneSession() throws Exception {
		ISAPConnection connection = factory.createConnection(sap.clientProperties());
		// A connection starts without a transaction; getTransaction returns the open one until
		// commit or rollback ends it.
		assertNull(connection.getTransaction());

		ISAPTransaction transaction = connection.beginTransaction();
		assertSame(transaction, connection.getTransaction());
		assertNull(connection.beginTransaction());
		addItem(connection, "A");
		addItem(connection, "B");
		// Both A and B reach committed because the two Z_ADD_ITEM calls ran in the transaction's
		// session before the commit.
		transaction.commit();
		assertEquals(List.of("A", "B"), committed);
		assertFalse(transaction.isAlive());
		assertNull(connection.getTransaction());

		transaction = connection.beginTransaction();
		addItem(connection, "C");
		// C is discarded with the rest of that session's pending list.
		transaction.rollback();
		// outside a transaction each call has a session of its own
		addItem(connection, "D");
		// D was pending in its own session, so this new transaction commits an empty list and
		// committed stays A, B.
		connection.beginTransaction().commit();
		assertEquals(List.of("A", "B"), committed);

		// With the commit handler raising an ABAP exception, commit fails with ERROR_TRANSACTION
		// naming the BAPI, and the transaction is no longer alive afterwards.
		sap.function("BAPI_TRANSACTION_COMMIT").handler(f -> {
			throw SAPSystem.abapException("UPDATE_FAILED", "update task failed");
		});
		ISAPTransaction failing = connection.beginTransaction();
		SAPException e = assertThrows(SAPException.class, failing::commit);
		assertEquals(SAPException.ERROR_TRANSACTION, e.getErrorCode());
		assertEquals("BAPI_TRANSACTION_COMMIT", e.getBapiName());
		assertFalse(failing.isAlive());
	}

	@Test
	void serversFollowTheirJCoServer() throws Exception {
		// The client properties plus a gateway host and program id are enough for the server
		// factory to build an IDoc receiver.
		Properties properties = sap.clientProperties();
		properties.setProperty(ISAPServer.PROP_GATEWAY_HOST, "start.test");
		properties.setProperty(ISAPServer.PROP_PROGRAM_ID, "START_IDOC");
		// The single-argument form gives a non-transactional receiver that stays stopped until
		// start is called.
		ISAPIDocReceiver receiver = SAPServerFactory.getInstance().createIDocReceiver(properties);
		assertFalse(receiver.isTransactional());
		assertTrue(receiver.isStopped());

		receiver.start();
		assertTrue(receiver.isAlive() && receiver.isStarted());
		// SAP reaches the receiver under the IDoc function only
		assertNotNull(sap.callServer("START_IDOC", "IDOC_INBOUND_ASYNCHRONOUS", "TID1", f -> { }).get(5, TimeUnit.SECONDS));
		// Any other function sent to the same program id fails with a "No handler" message.
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> sap.callServer("START_IDOC", "RFC_PING", null, f -> { }).get(5, TimeUnit.SECONDS));
		assertTrue(e.getCause().getMessage().contains("No handler"));

		receiver.stop();
		assertTrue(receiver.isStopped() && !receiver.isAlive());
		// stopping wakes a waiting consumer
		assertEquals("__POISON__", receiver.receive(-1).getTID());

		// The second receiver is made transactional by the true argument and points at a gateway
		// host the SAPSystem does not serve.
		properties.setProperty(ISAPServer.PROP_IDOC_TRANSACTION_WAIT_TIMEOUT, "100");
		properties.setProperty(ISAPServer.PROP_GATEWAY_HOST, "nowhere.test");
		ISAPIDocReceiver transaction = SAPServerFactory.getInstance().createIDocReceiver(properties, true);
		assertTrue(transaction.isTransactional());
		transaction.start();
		// without a gateway the server is started but not alive
		assertTrue(transaction.isStarted() && !transaction.isAlive());
		transaction.stop();
	}

	/**
	 * Fills the Z_ADD_ITEM template from XML with the item under INPUT and executes it, so the
	 * call lands in the open transaction's session when there is one.
	 */
	private static void addItem(ISAPConnection connection, String item) throws Exception {
		ISAPBapiTemplate template = connection.getBapiService().getBapiTemplate("Z_ADD_ITEM");
		template.setXml(DocumentHelper.parseText("<Z_ADD_ITEM><INPUT><ITEM>" + item + "</ITEM></INPUT></Z_ADD_ITEM>"));
		template.execute();
	}
}
