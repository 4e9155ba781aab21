/*
 * Tests the BW service against a BWSapSide for DataStore objects, InfoCubes and InfoObject
 * attributes, texts and hierarchies. Each test calls open with a release, which starts the SAP
 * side and a connection that tearDown closes. The release decides which SAP functions the library
 * calls, and side.calls records those calls for the tests to check. Read tests collect rows
 * through rows. Write tests check the resulting rows in side.dso or side.tables, and their error
 * codes.
 */
package org.talend.sap.test.bw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.service.ISAPBWService;

/**
 * W4, W5, W7: DSO read, write and delete, InfoCube read, InfoObject attributes, texts and hierarchies through the
 * BW service.
 */
class BWDataTest {

	private BWSapSide side;
	private ISAPConnection connection;

	/**
	 * Release 750 leads to the Z_TLDBI74 functions and 731 to Z_TALEND_READ_INFOPROV, as the tests
	 * check in side.calls.
	 */
	private ISAPBWService open(String release) throws Exception {
		side = new BWSapSide("bw-data.test", release);
		connection = SAPConnectionFactory.getInstance().createConnection(side.sap.clientProperties());
		return connection.getBWService();
	}

	@AfterEach
	void tearDown() throws Exception {
		connection.close();
		side.sap.shutdown();
	}

	static List<String> rows(ISAPBWTableDataReadable data, String... names) throws Exception {
		List<String> rows = new ArrayList<>();
		while (data.nextRow()) {
			StringBuilder row = new StringBuilder();
			for (String name : names) {
				// The separator goes only between values, so a row of three fields reads "a|b|c".
				row.append(row.length() > 0 ? "|" : "").append(data.getString(name));
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	void readsDataStoreObjectPackageByPackageAndCommits() throws Exception {
		// Three rows with a fetch size of 2 take two read calls, followed by a COMMIT once the
		// data ends.
		ISAPBWTableDataReadable data = open("750").createDataStoreObjectRequest("ZSALES").addField("0MATERIAL")
				.addField("0AMOUNT").fetchSize(2).readable();
		assertTrue(data.nextRow());
		assertEquals(new BigDecimal("80.50"), data.getBigDecimal("0AMOUNT"));
		// rows continues from the current position, so it sees only the two rows after the first
		// one already read.
		assertEquals(List.of("M2|8.25", "M3|300.00"), rows(data, "0MATERIAL", "0AMOUNT"));
		assertEquals(List.of("Z_TLDBI74_READ_INFOPROV", "Z_TLDBI74_READ_INFOPROV", "COMMIT"), side.calls);
		assertNull(connection.getTransaction());
		// no matching rows: the empty first package ends the read and its transaction as the end of data does
		assertFalse(connection.getBWService().createDataStoreObjectRequest("ZSALES").addField("0MATERIAL").addFilter(
				"0MATERIAL", SAPSign.INCLUDE, SAPComparisonOperator.EQUALS, "M9", null).readable().nextRow());
		// Entries 0 to 2 come from the first read; the empty read adds its call at 3 and its
		// COMMIT at 4.
		assertEquals("COMMIT", side.calls.get(4));
		assertNull(connection.getTransaction());
		assertThrows(IllegalArgumentException.class, () -> connection.getBWService().createDataStoreObjectRequest(
				"ZSALES").readable());
		// An unknown field fails at readable rather than during reading.
		assertThrows(RuntimeException.class, () -> connection.getBWService().createDataStoreObjectRequest("ZSALES")
				.addField("0NOPE").readable());
	}

	@Test
	void readsWithFiltersUnderOlderRelease() throws Exception {
		ISAPBWService bw = open("731");
		ISAPBWTableDataReadable data = bw.createDataStoreObjectRequest("ZSALES").addField("0MATERIAL")
				.addField("/BIC/ZCOLOR").addField("0AMOUNT").addFilter("/BIC/ZCOLOR", SAPSign.INCLUDE,
						SAPComparisonOperator.EQUALS, "RED", null).readable();
		// The filter keeps only RED rows, in the order M1, M2.
		assertEquals(List.of("M1|RED|100.50", "M2|RED|8.25"), rows(data, "0MATERIAL", "/BIC/ZCOLOR", "0AMOUNT"));
		assertEquals("Z_TALEND_READ_INFOPROV", side.calls.get(0));

		// W5: the cube read with a range on the day and an excluded material
		data = bw.createInfoCubeRequest("ZCUBE").addField("0CALDAY").addField("0AMOUNT").addFilter("0CALDAY",
				SAPSign.INCLUDE, SAPComparisonOperator.BETWEEN, "20240101", "20240102").addFilter("0MATERIAL",
						SAPSign.EXCLUDE, SAPComparisonOperator.CONTAINS_PATTERN, "M2*", null).readable();
		assertTrue(data.nextRow());
		assertEquals("20240101", new SimpleDateFormat("yyyyMMdd").format(data.getDate("0CALDAY")));
		// BETWEEN includes both days, the M2 rows are excluded by the pattern M2*, and the
		// negative amount reads with a trailing minus as "20.00-".
		assertEquals(List.of("20240102|20.00-"), rows(data, "0CALDAY", "0AMOUNT"));
		// a navigation attribute is no field of the cube
		assertThrows(RuntimeException.class, () -> bw.createInfoCubeRequest("ZCUBE").addField("0MATL_GROUP").readable());
	}

	@Test
	void writesAndDeletesDataStoreObjectRecords() throws Exception {
		ISAPBWService bw = open("750");
		// Index setters follow the addField order: 0 is 0AMOUNT, 1 is 0MATERIAL and 2 is
		// /BIC/ZCOLOR.
		ISAPBWTableDataWritable data = bw.createDataStoreObjectRequest("ZSALES").addField("0AMOUNT")
				.addField("0MATERIAL").addField("/BIC/ZCOLOR").addField("0CALDAY").addField("0RATIO_10").modeUpsert()
				.writable();
		data.appendRow();
		data.setString("0MATERIAL", "M1");
		data.setString("/BIC/ZCOLOR", "RED");
		data.setDate("0CALDAY", new SimpleDateFormat("yyyyMMdd").parse("20240101"));
		data.setBigDecimal("0AMOUNT", new BigDecimal("5"));
		data.setFloat("0RATIO_10", 0.1f);
		data.appendRow();
		data.setBigDecimal(0, new BigDecimal("-3.5"));
		data.setString(1, "M4");
		data.setString(2, "BLUE");
		data.submit();
		assertEquals(6, side.dso.size());
		// a float keeps its short decimal form, and an exponent below zero has one sign
		assertEquals(Map.of("0MATERIAL", "M1", "/BIC/ZCOLOR", "RED", "0CALDAY", "20240101", "0AMOUNT", "5.0000",
				"0RATIO_10", "1.0000000000000000E-01"), side.dso.get(0));
		assertEquals(Map.of("0MATERIAL", "M4", "/BIC/ZCOLOR", "BLUE", "0CALDAY", "", "0AMOUNT", "3.5000-", "0RATIO_10",
				""), side.dso.get(5));
		// 0AMOUNT is a decimal field, so setDouble fails with code -1.
		SAPException wrongType = assertThrows(SAPException.class, () -> data.setDouble("0AMOUNT", 1d));
		assertEquals(-1, wrongType.getErrorCode());

		// a second submit sends only the rows appended since the first
		data.appendRow();
		data.setString("0MATERIAL", "M5");
		data.submit();
		assertEquals(7, side.dso.size());
		// Each upsert call is recorded with the number of rows it sent: 2 for the first submit and
		// 1 for the second.
		assertEquals(List.of("Z_TLDBI74_UPSERT_ODSO 2", "Z_TLDBI74_UPSERT_ODSO 1"), side.calls);

		// Without filters or all(), delete removes nothing; all() removes all 7 rows.
		assertEquals(0, bw.createDataStoreObjectRequest("ZSALES").delete());
		assertEquals(7, bw.createDataStoreObjectRequest("ZSALES").all().delete());
		assertTrue(side.dso.isEmpty());
	}

	@Test
	void readsAndWritesInfoObjectMasterData() throws Exception {
		ISAPBWService bw = open("750");
		// Attribute fields are named here without the "0" prefix, yet the writable request below
		// sets them as "0PLANT" and "0MATERIAL".
		assertEquals(List.of("M1|RED", "M2|BLUE"), rows(bw.createInfoObjectAttributeRequest("0MATERIAL")
				.addField("MATERIAL").addField("/BIC/ZCOLOR").readable(), "MATERIAL", "/BIC/ZCOLOR"));
		assertEquals(List.of("M1|E|Bolt", "M1|D|Schraube", "M2|E|Nut"), rows(bw.createInfoObjectTextRequest(
				"0MATERIAL").addField("0MATERIAL").addField("LANGU").addField("TXTMD").readable(), "MATERIAL", "LANGU",
				"TXTMD"));
		// TXTLG and TXTSH are not text fields of 0MATERIAL, so readable fails with code 41.
		SAPException unknownText = assertThrows(SAPException.class, () -> bw.createInfoObjectTextRequest("0MATERIAL")
				.addField("TXTLG").addField("TXTSH").readable());
		assertEquals(41, unknownText.getErrorCode());
		// DATEFROM is read from each row even though it was never added as a field.
		assertEquals(List.of("H1|ROOT|PRODUCTS|20000101", "H1|M1|PRODUCTS|20000101", "H2|TOP|GROUPS|20240101"), rows(
				bw.createInfoObjectHierarchyRequest("0MATERIAL").addField("HIEID").addField("NODENAME").addField("HIENM")
						.readable(), "HIEID", "NODENAME", "HIENM", "DATEFROM"));

		ISAPBWTableDataWritable attributes = bw.createInfoObjectAttributeRequest("0MATERIAL").addField("PLANT")
				.addField("MATERIAL").addField("MATL_GROUP").addField("/BIC/ZCOLOR").writable();
		attributes.appendRow();
		attributes.setString("0PLANT", "P1");
		attributes.setString("0MATERIAL", "M2");
		attributes.setString("/BIC/ZCOLOR", "PINK");
		attributes.appendRow();
		attributes.setString("0PLANT", "P2");
		attributes.setString("0MATERIAL", "M5");
		attributes.setString("0MATL_GROUP", "G5");
		attributes.submit();
		List<Map<String, String>> table = side.tables.get("/BI0/PMATERIAL");
		// Row values are joined with spaces and double spaces are collapsed. M2 keeps its group
		// G2, which this write did not set.
		assertEquals("P1 M2 A G2 PINK", String.join(" ", table.get(1).values()).replace("  ", " "));
		assertEquals("P2 M5 A G5 ", String.join(" ", table.get(3).values()).replace("  ", " "));
		assertEquals(List.of("RSNDI_MD_ATTRIBUTES_UPDATE 2", "ACTIVATE 0MATERIAL"), side.calls);

		// This row sets no key field; the update call is still made with 1 row, fails with code 40
		// and leaves the table at 4 rows.
		attributes.appendRow();
		attributes.setString("0MATL_GROUP", "G0");
		SAPException missingKey = assertThrows(SAPException.class, attributes::submit);
		assertEquals(40, missingKey.getErrorCode());
		assertTrue(missingKey.getErrorMessage().startsWith("[Error: Key missing"), missingKey.getErrorMessage());
		assertEquals(4, table.size());
		assertEquals("RSNDI_MD_ATTRIBUTES_UPDATE 1", side.calls.get(2));

		ISAPBWTableDataWritable texts = bw.createInfoObjectTextRequest("0MATERIAL").addField("0PLANT")
				.addField("0MATERIAL").addField("0LANGU").addField("0TXTMD").protocolWork(true).writable();
		texts.appendRow();
		texts.setString("0PLANT", "P1");
		texts.setString("0MATERIAL", "M2");
		texts.setString("0LANGU", "D");
		texts.setString("0TXTMD", "Mutter");
		texts.submit();
		assertEquals(List.of(), texts.getProtocol());
		assertEquals("P1 M2 D Mutter", String.join(" ", side.tables.get("/BI0/TMATERIAL").get(3).values()));
	}
}
