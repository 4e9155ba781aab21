/*
 * Reads a DataStore object in batch mode: the SAP side writes the data as files, and the library
 * fetches them from an Apache FtpServer on 127.0.0.1. Each test starts the server on a free port
 * with one user, "bw", whose home is a JUnit temp directory. The same directory is given to
 * BWSapSide as ftpRoot, then the connection is opened. tearDown closes the connection, shuts the
 * SAP side down and stops the server.
 */
package org.talend.sap.test.bw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.ISAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.table.ISAPBatchData;

/**
 * W6: DSO batch read, the SAP side writing the files that the library reads from an FTP server on 127.0.0.1.
 */
class BWBatchTest {

	@TempDir
	Path root;
	private FtpServer ftp;
	private int port;
	private BWSapSide side;
	private ISAPConnection connection;

	@BeforeEach
	void setUp() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the actual port is read back from the
		// listener once the server has started.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("bw");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		// Write permission lets the library delete the files it has read, which the test checks
		// afterwards.
		user.setAuthorities(List.of(new WritePermission()));
		users.save(user);
		factory.setUserManager(users);
		ftp = factory.createServer();
		ftp.start();
		port = ((DefaultFtpServer) ftp).getListener("default").getPort();
		side = new BWSapSide("bw-batch.test", "750");
		// The SAP side writes its files into the same directory the FTP user sees as home.
		side.ftpRoot = root.toFile();
		connection = SAPConnectionFactory.getInstance().createConnection(side.sap.clientProperties());
	}

	@AfterEach
	void tearDown() throws Exception {
		connection.close();
		side.sap.shutdown();
		ftp.stop();
	}

	@Test
	void readsDataStoreObjectThroughFtpFiles() throws Exception {
		// Three rows with a fetch size of 2 are written to files under /out and read back through
		// passive-mode FTP.
		ISAPBatchData data = connection.getBWService().createDataStoreObjectRequest("ZSALES").addField("0AMOUNT")
				.addField("0MATERIAL").fetchSize(2).ftp(FTP_MODE.PASSIVE, "127.0.0.1", port, "bw", "secret")
				.readableBatch("/out", "ZSALES");
		List<String> rows = new ArrayList<>();
		while (data.nextRow()) {
			rows.add(data.getString("0MATERIAL") + "|" + data.getBigDecimal("0AMOUNT"));
		}
		assertEquals(List.of("M1|80.50", "M2|8.25", "M3|300.00"), rows);
		// After the last row, index 0 still reads the last row's first added field, 0AMOUNT, which
		// is 300.00.
		assertEquals(new BigDecimal("300.00"), data.getBigDecimal(0));
		assertEquals(List.of("Z_TLDBI74_READ_INFOPROV_BATCH", "COMMIT"), side.calls);
		// the transaction the batch read opened ends once SAP has answered
		assertNull(connection.getTransaction());
		// the files read are removed from the server
		assertEquals(0, new File(root.toFile(), "out").list().length);
		// A request with no fields fails with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> connection.getBWService().createDataStoreObjectRequest("ZSALES")
				.ftp(FTP_MODE.PASSIVE, "127.0.0.1", port, "bw", "secret").readableBatch("/out", "ZSALES"));
	}
}
