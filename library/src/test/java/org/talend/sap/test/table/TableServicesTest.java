/*
 * Drives the table data and table metadata services of a connection against a simulated SAP system
 * that TableSapSide fills once before all tests. One system and one connection are shared by the
 * tests and closed after all of them. Tests that need other client properties build their own
 * connection, or a second, empty system. Rows are read through a cursor moved by nextRow, with
 * values taken by column name or index. Error tests check the numeric codes that the services put
 * on SAPException.
 */
package org.talend.sap.test.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.SAPTableType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableData;
import org.talend.sap.model.table.ISAPTableFieldMetadata;
import org.talend.sap.model.table.ISAPTableMetadata;
import org.talend.sap.service.ISAPTableDataService;
import org.talend.sap.service.ISAPTableMetadataService;

import sapsim.SAPSystem;

/**
 * Table data (T1) and table metadata (T2) through the connection's services, against the SAP side of
 * {@link TableSapSide}.
 */
class TableServicesTest {

	private static SAPSystem sap;
	private static ISAPConnection connection;

	@BeforeAll
	static void start() throws Exception {
		sap = new SAPSystem("table.test");
		TableSapSide.define(sap, null);
		// The connection is built from the simulated system's client properties, so its calls
		// reach that system.
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
	}

	@AfterAll
	static void stop() {
		// The connection is closed before the system it talks to is shut down.
		connection.close();
		sap.shutdown();
	}

	@Test
	void readsFilteredRowsWithTypedValuesAndPages() throws Exception {
		ISAPTableDataService service = connection.getTableDataService();
		// AND binds tighter than OR here: M1 has STOCK 5, so it passes only through MAKTX LIKE
		// 'S%'. The second row passes through STOCK > 10 and MATNR <> 'M4', with STOCK 12.
		ISAPTableData data = service.getTableData("ZMAT", List.of("MATNR", "PRICE", "ERSDA", "STOCK"),
				"MAKTX LIKE 'S%' or STOCK > 10 and MATNR <> 'M4'");
		assertEquals(2, data.getRowCount());
		assertEquals(4, data.getColumnCount());
		assertEquals(SAPType.BIG_DECIMAL, data.getField(1).getType());
		assertEquals(SAPType.DATE, data.getField(2).getType());
		assertTrue(data.nextRow());
		assertEquals("M1", data.getString("MATNR"));
		assertEquals(new BigDecimal("12.50"), data.getBigDecimal(1));
		assertEquals("2024-01-15", new SimpleDateFormat("yyyy-MM-dd").format(data.getDate("ERSDA")));
		assertEquals(5, data.getInteger("STOCK"));
		assertTrue(data.nextRow());
		assertEquals(new BigDecimal("-3.00"), data.getBigDecimal("PRICE"));
		// A date column with no value reads as null rather than as a date.
		assertTrue(data.isNull("ERSDA"));
		assertEquals(12, data.getInteger(3));
		assertFalse(data.nextRow());

		// rows with STOCK >= 7 are M2, M3, M4: skip one, take two
		ISAPTableData page = service.getTableData("ZMAT", List.of("MATNR", "PRICE"), "STOCK >= 7", 2, 1);
		assertEquals(List.of("M3", "M4"), column(page, 0));
		// The column helper left the cursor past the last row; firstRow moves it back to M3, whose
		// PRICE is null.
		page.firstRow();
		assertTrue(page.isNull(1));

		// An empty table name fails with IllegalArgumentException, not SAPException.
		assertThrows(IllegalArgumentException.class, () -> service.getTableData("", List.of("MATNR"), null));
	}

	@Test
	void customFunctionIsUsedWhenConfigured() throws Exception {
		Properties properties = sap.clientProperties();
		properties.setProperty(ISAPConnection.PROP_API_Z_TALEND_READ_TABLE, "true");
		// A new connection is needed because the property only counts when a connection is
		// created; the shared connection keeps the default read.
		ISAPTableData data = SAPConnectionFactory.getInstance().createConnection(properties).getTableDataService()
				.getTableData("ZMAT", List.of("MAKTX", "STOCK"), "STOCK > 6 and STOCK < 20", 5, 0);
		assertEquals(List.of("Bolt", "Nut"), column(data, 0));

		// No TableSapSide.define here, so this system has neither the tables nor the custom
		// function.
		SAPSystem bare = new SAPSystem("bare.test");
		try {
			Properties bareProperties = bare.clientProperties();
			SAPException notFound = assertThrows(SAPException.class, () -> SAPConnectionFactory.getInstance()
					.createConnection(bareProperties).getTableDataService().getTableData("ZMAT", null, null));
			// Without the property, the failure arrives as SAPException code 20. With it, the next
			// call fails with a RuntimeException whose message asks to install the custom module.
			assertEquals(20, notFound.getErrorCode());
			bareProperties.setProperty(ISAPConnection.PROP_API_Z_TALEND_READ_TABLE, "true");
			RuntimeException hint = assertThrows(RuntimeException.class, () -> SAPConnectionFactory.getInstance()
					.createConnection(bareProperties).getTableDataService().getTableData("ZMAT", null, null));
			assertTrue(hint.getMessage().contains("install the custom SAP module"));
		} finally {
			// Shut down in finally so the second system stops even when an assertion fails.
			bare.shutdown();
		}
	}

	/**
	 * An empty CSV field arrives as null, so "ZLONG;;;13" passes null fields and a null where
	 * clause. A where row over the length limit gets code 12, the same as a syntax error.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = { "ZNONE;MATNR;;10", "ZMAT;MATNR,WEIGHT;;11", "ZMAT;MATNR;STOCK >> 5;12",
			"ZMAT;MATNR;MAKTX = 'a literal long enough to make this one option row longer than the limit';12",
			"ZSECRET;PIN;;2", "ZLONG;;;13", "ZDUMP;;;1" })
	void mapsAbapErrorsToCodes(String table, String fields, String where, int code) {
		SAPException e = assertThrows(SAPException.class, () -> connection.getTableDataService().getTableData(table,
				fields == null ? null : List.of(fields.split(",")), where));
		assertEquals(code, e.getErrorCode());
	}

	@Test
	void readsTableMetadata() throws Exception {
		ISAPTableMetadataService service = connection.getTableMetadataService();
		ISAPTableMetadata orders = service.getTableMetadataByName("ZORD");
		assertEquals(SAPTableType.TRANSPARENT, orders.getType());
		// The fields keep table order: ORDNR, MATNR, QTY, NOTE, which the index-based asserts
		// below rely on.
		List<ISAPTableFieldMetadata> fields = orders.getFields();
		assertEquals(List.of("ORDNR", "MATNR", "QTY", "NOTE"), fields.stream().map(f -> f.getName()).toList());
		assertTrue(fields.get(0).isKey());
		assertFalse(fields.get(1).isKey());
		assertEquals("ZMAT", fields.get(1).getCheckTableName());
		assertNull(fields.get(2).getCheckTableName());
		assertEquals("Material", fields.get(1).getBusinessDescription());
		assertEquals("MATERIAL", fields.get(1).getBusinessName());
		assertEquals(SAPType.INTEGER, fields.get(2).getType());
		assertEquals(5, fields.get(2).getLength());
		List<ISAPTableFieldMetadata> materials = service.getTableMetadataByName("ZMAT").getFields();
		assertEquals(SAPType.BIG_DECIMAL, materials.get(2).getType());
		assertEquals(2, materials.get(2).getScale());
		assertEquals(SAPType.DATE, materials.get(3).getType());

		SAPException e = assertThrows(SAPException.class, () -> service.getTableMetadataByName("ZNONE"));
		assertEquals(10, e.getErrorCode());
	}

	@Test
	void findsRelationsAndSearchesTables() throws Exception {
		ISAPTableMetadataService service = connection.getTableMetadataService();
		assertEquals(List.of("ZORD.MATNR true", "ZSTK.MATNR false"), service.getForeignKeyRelations("ZMAT").stream()
				.map(r -> r.getTableName() + "." + r.getFieldName() + " " + r.isChecked()).toList());
		// "*" matches every checked table, giving three relations in all.
		assertEquals(3, service.getForeignKeyRelations("*").size());

		// the description pattern is case-sensitive and only texts in the logon language count
		assertEquals(List.of("ZMAT Materials", "ZORD Orders of Materials"), service.searchTables("Z*", "*Mat*")
				.stream().map(t -> t.getName() + " " + t.getDescription()).toList());
		// A null description pattern puts no limit on the description.
		assertEquals(List.of("ZCUS"), service.searchTables("ZC*", null).stream().map(t -> t.getName()).toList());
		// A 70-character name pattern is refused by SAP with code 12, the same code as a bad where
		// clause.
		SAPException e = assertThrows(SAPException.class, () -> service.searchTables("Z".repeat(70), null));
		assertEquals(12, e.getErrorCode());
		assertTrue(e.getErrorMessage().startsWith("One or both conditions"));
	}

	/**
	 * Reads from wherever the cursor stands to the end, leaving it past the last row.
	 */
	private static List<String> column(ISAPTableData data, int index) throws SAPException {
		List<String> values = new ArrayList<>();
		while (data.nextRow()) {
			values.add(data.getString(index));
		}
		return values;
	}
}
