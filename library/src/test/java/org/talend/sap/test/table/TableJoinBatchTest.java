/*
 * Runs a table join as a background batch against the simulated SAP system of TableSapSide. An
 * Apache FtpServer on the loopback interface serves the temporary directory the simulation writes
 * its files into. The server and the simulated system start once for the class: the server listens
 * on a free port that is read back after start, and the FTP user has that directory as home with
 * write permission. join() builds a join using passive FTP against that server. The tests read the
 * batch rows back, and check errors raised by the job, by SAP and by the client's own input
 * checks.
 */
package org.talend.sap.test.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.model.table.SAPTableJoin;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableJoin;

import sapsim.SAPSystem;

/**
 * Table join run as a batch (T3): the SAP side writes the files to an FTP server on 127.0.0.1 and
 * the batch reads them back.
 */
class TableJoinBatchTest {

	@TempDir
	static Path root;
	private static FtpServer ftp;
	private static int port;
	private static SAPSystem sap;
	private static ISAPConnection connection;

	@BeforeAll
	static void start() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the real one is read from the listener after
		// start.
		listener.setPort(0);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		// Passive data connections must use the same loopback address the client connects to.
		data.setPassiveAddress("127.0.0.1");
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		BaseUser user = new BaseUser();
		user.setName("sap");
		user.setPassword("secret");
		// The home directory is the root TableSapSide writes into, so every file the job writes is
		// visible over FTP.
		user.setHomeDirectory(root.toString());
		// Write permission allows the reader to delete the files it consumes, which the first test
		// asserts.
		user.setAuthorities(List.of(new WritePermission()));
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
		port = factory.getListener("default").getPort();

		sap = new SAPSystem("join.test");
		// The simulated system writes below the same temporary root the FTP user serves.
		TableSapSide.define(sap, root);
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
	}

	@AfterAll
	static void stop() {
		connection.close();
		sap.shutdown();
		ftp.stop();
	}

	private static ISAPTableJoin join(String from) {
		SAPTableJoin join = (SAPTableJoin) connection.getTableDataService().createJoin().from(from)
				.ftp(FTP_MODE.PASSIVE, "127.0.0.1", port, "sap", "secret");
		join.setStartTimeoutInMs(0L);
		return join;
	}

	@Test
	void readsEveryJoinedRowFromTheFilesSapWrites() throws Exception {
		// Of five orders, O2 fails O~QTY > 1 and O5 names a material ZMAT lacks, so three joined
		// rows remain; fetch size 2 splits them into two data files.
		ISAPBatchData batch = join("ZORD AS O INNER JOIN ZMAT AS M ON O~MATNR = M~MATNR").where("O~QTY > 1")
				.addField("O", "ORDNR", "ORDER", 0, 0, SAPType.STRING).addField("M", "MAKTX", "TEXT", 0, 0, SAPType.STRING)
				.addField("O", "QTY", "QTY", 0, 0, SAPType.STRING).addField("O", "NOTE", "NOTE", 0, 0, SAPType.STRING)
				.fetchSize(2).batch("/out", "JOIN");
		// type and length come from SAP, not from the caller
		assertEquals(SAPType.INTEGER, batch.getFields().get(2).getType());
		// QTY is dictionary type N of length 5 and comes back as an integer of length 5, although
		// the caller asked for a string.
		assertEquals(5, batch.getFields().get(2).getLength());
		List<String> rows = new ArrayList<>();
		while (batch.nextRow()) {
			rows.add(batch.getString(0) + " " + batch.getString(1) + " " + batch.getInteger(2) + " " + batch.getString(3));
		}
		// three rows in two files; SAP replaced the control character of the string field
		assertEquals(List.of("O1 Screw 2 rush order", "O3 Screw 5 null", "O4 Washer big 3 null"), rows);
		// the markers and data files read are deleted
		assertEquals(0, new File(root.toFile(), "out").list().length);
	}

	@Test
	void endsWithTheJobsErrorOrRefusesBadInput() throws Exception {
		// Evaluating the condition fails in the job: rows of ZORD are keyed ZORD~QTY, so the bare
		// QTY is already an unknown column. The job writes an error file instead of data, and the
		// first nextRow is expected to throw with its message.
		ISAPBatchData batch = join("ZORD").where("QTY >> 1").addField("ZORD", "ORDNR", "ORDER", 0, 10, SAPType.STRING)
				.batch(null, "ORDERS");
		RuntimeException failed = assertThrows(RuntimeException.class, batch::nextRow);
		assertTrue(failed.getMessage().startsWith("Background job failed: "), failed.getMessage());

		// An unknown table is rejected when the batch is started, through an error row in
		// ET_RETURN that names it.
		SAPException unknown = assertThrows(SAPException.class,
				() -> join("ZNONE").addField("ZNONE", "F", "F", 0, 1, SAPType.STRING).batch("/out", "X"));
		assertTrue(unknown.getErrorMessage().contains("ZNONE"), unknown.getErrorMessage());
		// The test expects IllegalArgumentException for an empty FROM clause and for a
		// 16-character prefix, one more than the 15 characters of IV_PREFIX.
		assertThrows(IllegalArgumentException.class, () -> join("").batch("/out", "X"));
		assertThrows(IllegalArgumentException.class, () -> join("ZORD").batch(null, "PREFIX_TOO_LONG_"));
	}
}
