/*
 * Tests shared behaviour of the service classes against an in-process SAP system that is rebuilt
 * before each test with three handlers. One handler is a CDS view search that adds warning or
 * abort rows to ET_RETURN, one a CDS view reader that answers with fixed-width lines and field
 * offsets, and one an IDoc type list. The tests check that only error or abort return rows fail a
 * call and that the client takes only "*" as a wildcard in IDoc type conditions. They also check
 * how the generic reader reports blank, zero-date and unrequested values.
 */
package org.talend.sap.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.IGenericDataAccess;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.cds.ISAPCDSView;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * The shared rules of the services: return messages that fail a call, client-side wildcard conditions, and the
 * typed reader over fixed-width rows (null, empty date, trim, numbers).
 */
class AbstractSAPServiceTest {

	/** the CDS views: name, description, column layout (name, type, length), rows */
	private static final String[][] VIEWS = { { "ZC_SALESORDER", "Sales order" }, { "ZC_PURCHASEORDER", "Purchase order" },
			{ "ZC_LOCKED", "Locked view" }, { "ZC_OLDORDER", "Old order" } };
	/**
	 * The lengths are the widths each value is padded to in a data line; the reader test reads
	 * CUSTOMER as text, NETAMOUNT as a number and CREATEDON as a date.
	 */
	private static final String[][] COLUMNS = { { "SALESORDER", "C", "6" }, { "CUSTOMER", "C", "8" }, { "NETAMOUNT", "P", "8" },
			{ "CREATEDON", "D", "8" } };
	/**
	 * The second row has a blank customer and amount and an all-zero date, for the reader's null
	 * handling; "12.50-" carries its sign at the end and is expected to read as -12.50.
	 */
	private static final String[][] ROWS = { { "4711", "ACME", "12.50-", "20240131" }, { "4712", "", "", "00000000" },
			{ "4713", "GLOBEX", "3.00", "20240201" } };
	/** the IDoc types by message type: message type, IDoc type, extension, description */
	private static final String[][] IDOCS = { { "ORDERS", "ORDERS05", "", "Purchasing/Sales" },
			{ "ORDERS", "ORDERS05", "ZORDERS", "Purchasing/Sales extended" }, { "ORDRSP", "ORDERS05", "", "Purchasing/Sales" },
			{ "DEBMAS", "DEBMAS07", "", "Customer master" }, { "MATMAS", "MATMAS05", "", "Material master" } };

	private SAPSystem sap;
	private ISAPConnection connection;

	@BeforeEach
	void setUp() throws Exception {
		sap = new SAPSystem("core.test");
		sap.function("/CMT/TLND_CDS_PARA_GET_VIEWS").handler(f -> {
			Pattern name = pattern(f.getImportParameterList().getString("IV_VIEWNAME"));
			JCoTable views = f.getExportParameterList().getTable("ET_VIEWS");
			JCoTable result = f.getExportParameterList().getTable("ET_RETURN");
			for (String[] view : VIEWS) {
				if (!name.matcher(view[0]).matches()) {
					continue;
				}
				// A LOCKED view yields an abort row (type A) and an OLD view a warning row (type
				// W); the view row is appended either way, so only the client's handling of
				// ET_RETURN decides whether the call fails.
				if (view[0].contains("LOCKED") || view[0].contains("OLD")) {
					result.appendRow();
					result.setValue("TYPE", view[0].contains("LOCKED") ? "A" : "W");
					result.setValue("MESSAGE", (view[0].contains("LOCKED") ? "No authorization for " : "Obsolete: ") + view[0]);
				}
				views.appendRow();
				views.setValue("VIEWNAME", view[0]);
				views.setValue("DDTEXT", view[1]);
			}
		});
		sap.function("/CMT/TLND_CDS_PARA").handler(f -> {
			JCoParameterList in = f.getImportParameterList();
			// Only the first view has columns and rows; any other FROM statement gets one error
			// row and no fields or data.
			if (!in.getString("IV_FROM_STATEMENT").equals(VIEWS[0][0])) {
				JCoTable result = f.getExportParameterList().getTable("ET_RETURN");
				result.appendRow();
				result.setValue("TYPE", "E");
				result.setValue("MESSAGE", "Unknown view " + in.getString("IV_FROM_STATEMENT"));
				return;
			}
			JCoTable fields = f.getExportParameterList().getTable("ET_FIELDS");
			List<Integer> columns = new ArrayList<>();
			JCoTable requested = in.getTable("IT_FIELDS");
			int offset = 0;
			for (int i = 0; i < COLUMNS.length; i++) {
				String fieldName = COLUMNS[i][0];
				boolean wanted = false;
				for (int r = 0; r < requested.getNumRows(); r++) {
					requested.setRow(r);
					// A requested "*" selects every column; a column asked for several times is
					// still listed once, since the flag is only ORed over the request rows.
					wanted |= fieldName.equals(requested.getString("FIELDNAME")) || "*".equals(requested.getString("FIELDNAME"));
				}
				if (wanted) {
					columns.add(i);
					fields.appendRow();
					fields.setValue("FIELDNAME", fieldName);
					fields.setValue("TABLENAME", VIEWS[0][0]);
					fields.setValue("TYPE", COLUMNS[i][1]);
					fields.setValue("LENGTH", Integer.parseInt(COLUMNS[i][2]));
					// OFFSET sums the lengths of wanted columns only, so with only CUSTOMER
					// requested it is 0, not 6, matching the lines built below from the same
					// column list.
					fields.setValue("OFFSET", offset);
					offset += Integer.parseInt(COLUMNS[i][2]);
				}
			}
			JCoTable data = f.getExportParameterList().getTable("ET_DATA");
			int skip = in.getInt("IV_ROWSKIPS");
			int count = in.getInt("IV_ROWCOUNT");
			// IV_ROWCOUNT 0 means no limit: skip 2 with count 0 returns only the third row, and
			// skip 0 with count 2 returns the first two.
			for (int r = skip; r < ROWS.length && (count == 0 || r < skip + count); r++) {
				StringBuilder line = new StringBuilder();
				for (int c : columns) {
					line.append(String.format("%-" + COLUMNS[c][2] + "s", ROWS[r][c]));
				}
				data.appendRow();
				data.setValue("LINE", line.toString());
			}
			f.getExportParameterList().setValue("EV_NO_MORE_DATA", "X");
		});
		sap.function("IDOCTYPES_LIST_WITH_MESSAGES").handler(f -> {
			JCoTable messages = f.getTableParameterList().getTable("PT_MESSAGES");
			JCoTable types = f.getTableParameterList().getTable("PT_IDOCTYPES");
			for (String[] idoc : IDOCS) {
				messages.appendRow();
				messages.setValue("MESTYP", idoc[0]);
				messages.setValue("IDOCTYP", idoc[1]);
				messages.setValue("CIMTYP", idoc[2]);
				messages.setValue("DESCRP", idoc[3]);
				messages.setValue("RELEASED", "740");
				// Only rows without an extension also add a type row, so ORDERS05 gets two, from
				// ORDERS and ORDRSP; the query test still expects it once.
				if (idoc[2].isEmpty()) {
					types.appendRow();
					types.setValue("IDOCTYP", idoc[1]);
					types.setValue("DESCRP", idoc[3]);
					types.setValue("RELEASED", "740");
				}
			}
		});
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
	}

	@AfterEach
	void tearDown() {
		connection.close();
		sap.shutdown();
	}

	/** an SAP pattern ("*" for any characters) as regex */
	private static Pattern pattern(String condition) {
		// Quoting makes the whole condition one literal \Q...\E block, and each star closes the
		// block, inserts .* and reopens it. So "ZC_*ORDER" becomes \QZC_\E.*\QORDER\E, which
		// matches ZC_SALESORDER but not ZC_LOCKED. Matching is case-sensitive and must cover the
		// whole name.
		return Pattern.compile(condition == null || condition.isEmpty() ? ".*" : Pattern.quote(condition).replace("*", "\\E.*\\Q"));
	}

	@Test
	void returnMessagesOfTypeErrorOrAbortFailTheCall() throws Exception {
		SAPCDSServiceImpl cds = new SAPCDSServiceImpl((SAPConnection) connection);
		// a warning in the return table passes
		List<ISAPCDSView> views = cds.searchViews("ZC_*ORDER", null, false);
		// The warning for ZC_OLDORDER does not fail the call, and the views come back in the
		// handler's catalogue order.
		assertEquals(List.of("ZC_SALESORDER", "ZC_PURCHASEORDER", "ZC_OLDORDER"), views.stream().map(ISAPCDSView::getName).toList());

		// "ZC_*" also matches ZC_LOCKED, whose abort row fails the call; the exception carries
		// that row's message and the function name.
		SAPException abort = assertThrows(SAPException.class, () -> cds.searchViews("ZC_*", null, false));
		assertEquals(1, abort.getErrorCode());
		assertEquals("No authorization for ZC_LOCKED", abort.getErrorMessage());
		assertEquals("/CMT/TLND_CDS_PARA_GET_VIEWS", abort.getBapiName());
	}

	@Test
	void conditionsTakeOnlyTheStarAsWildcard() throws Exception {
		// a star may stand inside the condition
		assertEquals(List.of("DEBMAS07", "MATMAS05"), idocTypes(connection.getIDocMetadataService().createIDocTypeQuery().name("*mas0*")));
		assertEquals(List.of("ORDERS05", "ORDERS05|ZORDERS"), idocTypes(connection.getIDocMetadataService().createIDocTypeQuery().name("ord*5")));
		// other characters are literal: "." and "+" are no regex
		assertEquals(List.of(), idocTypes(connection.getIDocMetadataService().createIDocTypeQuery().name("ORDERS.*")));
		assertEquals(List.of(), idocTypes(connection.getIDocMetadataService().createIDocTypeQuery().description("Purchasing/Sales+")));
	}

	private static List<String> idocTypes(ISAPIDocTypeQuery query) throws SAPException {
		// Extensions show as "type|extension", so a base type and its extension stay apart in one
		// list.
		return query.query().stream()
				.map(type -> type.getExtensionName() == null ? type.getName() : type.getName() + "|" + type.getExtensionName()).toList();
	}

	@Test
	void readerTellsMissingValuesFromPresentOnes() throws Exception {
		SAPCDSServiceImpl cds = new SAPCDSServiceImpl((SAPConnection) connection);
		// Trimming is off so that padded widths show; at most two rows from the start.
		IGenericDataAccess data = cds.createViewRequest("ZC_SALESORDER").setTrim(false).setSkipCount(0).setMaxRows(2).request();

		assertTrue(data.hasNextRow());
		assertFalse(data.isNull("CUSTOMER"));
		assertEquals("ACME    ", data.getString("CUSTOMER"));
		assertEquals(new BigDecimal("-12.50"), data.getBigDecimal("NETAMOUNT"));
		assertEquals("2024-01-31", new SimpleDateFormat("yyyy-MM-dd").format(data.getDate("CREATEDON")));

		assertTrue(data.hasNextRow());
		assertEquals("4712  ", data.getString("SALESORDER"));
		// untrimmed text keeps its blanks, numbers are always trimmed
		assertEquals("        ", data.getString("CUSTOMER"));
		// A blank NETAMOUNT counts as null, and its BigDecimal is null rather than zero.
		assertTrue(data.isNull("NETAMOUNT"));
		assertNull(data.getBigDecimal("NETAMOUNT"));
		// an empty date is no value
		assertTrue(data.isNull("CREATEDON"));
		assertNull(data.getDate("CREATEDON"));

		assertFalse(data.hasNextRow());
		assertEquals(2, data.getRowCount());

		// trimmed by default
		IGenericDataAccess trimmed = cds.createViewRequest("ZC_SALESORDER").addField("CUSTOMER").setSkipCount(2).request();
		assertTrue(trimmed.hasNextRow());
		assertEquals("GLOBEX", trimmed.getString("CUSTOMER"));
		assertTrue(trimmed.isNull("SALESORDER"));

		// The text of the handler's error row becomes the exception's error message.
		SAPException unknown = assertThrows(SAPException.class, () -> cds.createViewRequest("ZC_NONE").request());
		assertEquals("Unknown view ZC_NONE", unknown.getErrorMessage());
	}
}
