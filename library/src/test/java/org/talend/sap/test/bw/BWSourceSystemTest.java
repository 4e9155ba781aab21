/*
 * Tests the BW source system end to end: a simulated BW side calls the data request function on
 * the registered program ID, the test takes the queued request with receive and answers it over a
 * client connection by writing DataSource rows. The writable sends rows in numbered packages whose
 * size comes from PACKAGESIZE in the call. Each package carries a flag that is "X" only on the
 * last one. Rows are recorded in side.packages as arrays of package number, last flag, request ID
 * and formatted rows.
 */
package org.talend.sap.test.bw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.ISAPBWSourceSystem;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.bw.request.SAPDataRequestType;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.impl.SAPServerFactory;
import org.talend.sap.model.SAPDataSourceType;

/**
 * W8: the BW source system receives a data request from BW and answers it by pushing DataSource packages.
 */
class BWSourceSystemTest {

	private final BWSapSide side = new BWSapSide("bw-source.test", "750");
	private ISAPBWSourceSystem sourceSystem;
	private ISAPConnection connection;

	/**
	 * Stops the server before closing the client connection and shutting down the simulated
	 * system, so no incoming call finds a half-closed side.
	 */
	@AfterEach
	void tearDown() throws Exception {
		sourceSystem.stop();
		connection.close();
		side.sap.shutdown();
	}

	@Test
	void answersDataRequestInPackages() throws Exception {
		Properties properties = side.sap.clientProperties();
		// The gateway host and program ID must match the first two arguments of callServer, or the
		// call has no server to land on.
		properties.setProperty("jco.server.gwhost", "bw-source.test");
		properties.setProperty("jco.server.progid", "BW_SOURCE");
		sourceSystem = SAPServerFactory.getInstance().createSourceSystem(properties);
		sourceSystem.start();
		// The call runs asynchronously; get with a ten second limit waits until the source system
		// has accepted it, so receive below finds a queued request.
		side.sap.callServer("BW_SOURCE", "BAPI_ISOURCE_DP_REQUEST", "0A1B2C3D4E5F", f -> {
			String[][] imports = { { "INFOSOURCE", "2LIS_11_VAHDR" }, { "TYPE", "D" }, { "REQUESTID", "REQU_42" },
					{ "SOURCESYSTEM", "ECCCLNT800" }, { "UPDATEMODE", "F" }, { "USERNAME", "BWREMOTE" },
					{ "DATE", "2024-03-01" }, { "TIME", "12:30:00" } };
			for (String[] i : imports) {
				f.getImportParameterList().setValue(i[0], i[1]);
			}
			// A package size of two makes three rows split into packages of two and one.
			f.getImportParameterList().setValue("PACKAGESIZE", 2);
			f.getTableParameterList().getTable("SELLANGUAGES").appendRow();
			f.getTableParameterList().getTable("SELLANGUAGES").setValue("LANGU", "E");
		}).get(10, TimeUnit.SECONDS);
		ISAPBWDataRequest request = sourceSystem.receive(5000);
		assertEquals("0A1B2C3D4E5F", request.getTID());
		assertEquals(SAPDataSourceType.TRANSACTION_DATA, request.getDataSourceType());
		assertEquals(SAPDataRequestType.FULL, request.getType());
		assertEquals(Set.of("E"), request.getLanguageSelection());

		connection = SAPConnectionFactory.getInstance().createConnection(side.sap.clientProperties());
		ISAPBWTableDataWritable data = connection.getBWService().createDataSourceRequest(request).addField("NETWR")
				.addField("VBELN").addField("ERDAT").dataSelection(new Date()).writable();
		// Field positions follow the addField order (NETWR 0, VBELN 1, ERDAT 2), so setString(1,
		// ...) writes VBELN. With two rows buffered, a third appendRow fails until submit sends
		// package 1 with an empty last flag. The final submit sends row 3 as package 2 flagged
		// "X".
		for (int i = 1; i <= 3; i++) {
			data.appendRow();
			data.setBigDecimal("NETWR", new BigDecimal("-1.5").multiply(BigDecimal.valueOf(i)));
			data.setString(1, "000000010" + i);
			data.setDate("ERDAT", request.getTime());
			if (i == 2) {
				assertThrows(RuntimeException.class, data::appendRow);
				data.submit();
			}
		}
		data.submit();
		assertEquals(2, side.packages.size());
		// NETWR -1.5 × 1 is written with a trailing sign as "1.50-", and ERDAT comes from the
		// request's DATE import, 2024-03-01, as 20240301.
		assertEquals(List.of(1, "", "REQU_42", List.of("1.50-          000000010120240301",
				"3.00-          000000010220240301")), List.of(side.packages.get(0)));
		assertEquals(List.of(2, "X", "REQU_42", List.of("4.50-          000000010320240301")),
				List.of(side.packages.get(1)));

		// a row count that fills every package: the last, empty package ends the request
		ISAPBWTableDataWritable full = connection.getBWService().createDataSourceRequest(request).addField("VBELN")
				.dataSelection(new Date()).writable();
		// Submitting after rows 1 and 3 sends packages 3 and 4 with empty flags. The final submit
		// then has no rows and sends an empty package 5 flagged "X".
		for (int i = 0; i < 4; i++) {
			full.appendRow();
			full.setString("VBELN", "000000020" + i);
			if (i % 2 == 1) {
				full.submit();
			}
		}
		full.submit();
		assertEquals(List.of("", "", "X"), side.packages.subList(2, 5).stream().map(p -> p[1]).toList());

		// Once stopped, receive returns null when its one second wait ends.
		sourceSystem.stop();
		assertNull(sourceSystem.receive(1000));
		assertTrue(sourceSystem.isStopped());
	}
}
