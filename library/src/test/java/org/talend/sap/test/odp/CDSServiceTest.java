/*
 * Tests the CDS view service: search by name, description and parameter presence, metadata with
 * fields and parameters, paged reads through IGenericDataAccess, and batch reads whose files the
 * simulated SAP side writes under an FTP root. Each test gets a fresh simulated system with the
 * CDS views defined and a connection closed in tearDown. Paged reads fetch fetchSize rows per call
 * up to maxRows, which sap.cdsCalls counts. The batch test starts a local FTP server on the
 * temporary directory, reads the files through the service, and expects them to be removed once
 * resources are released.
 */
package org.talend.sap.test.odp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.sap.IGenericDataAccess;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.service.SAPCDSServiceImpl;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSView;
import org.talend.sap.model.cds.ISAPCDSViewMetadata;
import org.talend.sap.model.cds.ISAPCDSViewParameter;
import org.talend.sap.model.cds.ISAPCDSViewRequest;
import org.talend.sap.model.table.ISAPBatchData;

import sapsim.SAPSystem;

/**
 * O3: CDS views through {@code new SAPCDSServiceImpl(connection)}: search, metadata, paged read and batch read from
 * the files SAP writes to an FTP server.
 */
class CDSServiceTest {

	private OdpSapSide sap;
	private ISAPConnection connection;
	private SAPCDSServiceImpl service;

	@BeforeEach
	void setUp() throws Exception {
		sap = new OdpSapSide("cds.test");
		sap.defineCds();
		connection = SAPConnectionFactory.getInstance().createConnection(sap.sap.clientProperties());
		service = new SAPCDSServiceImpl((SAPConnection) connection);
	}

	@AfterEach
	void tearDown() {
		connection.close();
		SAPSystem.shutdownAll();
	}

	private static List<String> names(List<ISAPCDSView> views) {
		return views.stream().map(ISAPCDSView::getName).collect(Collectors.toList());
	}

	@Test
	void searchesViewsByNameDescriptionAndParameters() throws SAPException {
		assertEquals(List.of("ZC_SALESORDER", "ZC_SALESITEM"), names(service.searchViews("ZC_*", "*order*", false)));
		assertEquals(List.of("ZC_SALESITEM"), names(service.searchViews("*", "*items", false)));
		assertEquals(List.of("ZI_CUSTOMER"), names(service.searchViews(null, "customer master", false)));
		// Setting the third argument to true limits the result to ZC_SALESORDER, the one view with
		// parameters.
		assertEquals(List.of("ZC_SALESORDER"), names(service.searchViews("*", null, true)));
	}

	@Test
	void describesFieldsAndParameters() throws SAPException {
		ISAPCDSViewMetadata metadata = service.getViewMetadata("ZC_SALESORDER");
		assertEquals("Sales Orders", metadata.getDescription());
		assertEquals(List.of("SALESORDER:STRING", "CUSTOMER:STRING", "AMOUNT:BIG_DECIMAL", "ORDERDATE:DATE", "NOTE:STRING"),
				metadata.getFields().stream().map(f -> f.getName() + ":" + f.getType()).collect(Collectors.toList()));
		// Index 1 is the second parameter. P_KEYDATE is a DATE of length 8, as in yyyyMMdd.
		ISAPCDSViewParameter keyDate = metadata.getParameters().get(1);
		assertEquals(List.of("P_KEYDATE", SAPType.DATE, 8), List.of(keyDate.getName(), keyDate.getType(), keyDate.getLength()));
		// An unknown view fails with error code 1 instead of returning null.
		assertEquals(1, assertThrows(SAPException.class, () -> service.getViewMetadata("ZC_PLANT")).getErrorCode());
	}

	@Test
	void readsWithParametersWhereClauseAndMaxRowsInPackages() throws Exception {
		// Three rows at a fetch size of two take two calls, one with two rows and one with one.
		// isNull on NOTE is checked before reading it, which prints "-" for 0000004712.
		ISAPCDSViewRequest request = service.createViewRequest("ZC_SALESORDER").addParameter("P_CURRENCY", "USD")
				.setWhereClause("CUSTOMER <> 'C300'").setMaxRows(3).setFetchSize(2);
		IGenericDataAccess data = request.request();
		List<String> rows = new ArrayList<>();
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		while (data.hasNextRow()) {
			rows.add(data.getString("SALESORDER") + " " + data.getBigDecimal("AMOUNT") + " " + day.format(data.getDate("ORDERDATE"))
					+ " " + (data.isNull("NOTE") ? "-" : data.getString("NOTE")));
			assertFalse(data.isNull("CUSTOMER"));
		}
		assertEquals(List.of("0000004711 1375.00 20240105 urgent", "0000004712 109.89 20240110 -",
				"0000004713 -44.00 20240201 credit memo"), rows);
		assertEquals(2, sap.cdsCalls);

		// Only SALESORDER is selected, and a skip count of 1 drops the first row. The first row
		// seen is 0000004712, and this key date gives two rows in all.
		ISAPCDSViewRequest keyDate = service.createViewRequest("ZC_SALESORDER").addParameter("P_CURRENCY", "EUR")
				.addParameter("P_KEYDATE", "20240201").addField("SALESORDER").setSkipCount(1);
		IGenericDataAccess fewer = keyDate.request();
		assertTrue(fewer.hasNextRow());
		assertEquals("0000004712", fewer.getString("SALESORDER"));
		assertTrue(fewer.hasNextRow());
		assertFalse(fewer.hasNextRow());
		// A request without the P_CURRENCY parameter fails with code 1.
		assertEquals(1, assertThrows(SAPException.class, () -> service.createViewRequest("ZC_SALESORDER").request()).getErrorCode());
	}

	@Test
	void readsBatchFilesFromFtp(@TempDir Path root) throws Exception {
		sap.ftpRoot = root;
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back from the listener when the
		// request is configured.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("sap");
		user.setPassword("secret");
		user.setHomeDirectory(root.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			ISAPCDSViewRequest request = service.createViewRequest("ZC_SALESORDER").addParameter("P_CURRENCY", "EUR")
					.setFetchSize(2).setStartTimeoutInMs(0L)
					.setFtp(FTP_MODE.PASSIVE, "127.0.0.1", factory.getListener("default").getPort(), "sap", "secret");
			// An empty job prefix is rejected before any job is started.
			assertThrows(IllegalArgumentException.class, () -> request.requestBatch("", null));
			// The job name is built from the prefix as CDS_ZSO_42. Rows read columns by index: 0
			// SALESORDER, 2 AMOUNT, 1 CUSTOMER.
			ISAPBatchData data = request.requestBatch("ZSO", 60);
			assertEquals("CDS_ZSO_42", data.getJobName());
			List<String> rows = new ArrayList<>();
			while (data.nextRow()) {
				rows.add(data.getString(0) + " " + data.getBigDecimal(2) + " " + data.getString(1));
			}
			// Waits until the reader has finished with the files, so the check on the out
			// directory below sees them already deleted.
			data.waitForResourceRelease();
			assertEquals(List.of("0000004711 1250.00 C100", "0000004712 99.90 C200", "0000004713 -40.00 C100",
					"0000004714 500.00 C100", "0000004715 75.25 C300"), rows);
			try (var left = Files.list(root.resolve("out"))) {
				assertEquals(0, left.count());
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}
}
