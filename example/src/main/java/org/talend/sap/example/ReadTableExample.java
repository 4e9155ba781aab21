/*
 * Builds an in-process SAPSystem, registers the record types and the RFC_READ_TABLE function on
 * it, then connects through SAPConnectionFactory with that system's client properties and prints
 * the SCARR rows that pass a WHERE filter. Each call to RFC_READ_TABLE runs readTable. It checks
 * the table name, writes field metadata with offsets into FIELDS, and joins the OPTIONS rows into
 * one WHERE string. It then keeps the rows of ROWS that matches accepts and writes them into DATA
 * as fixed-width work areas. FIELDS and ROWS are shared by both methods, and the order of FIELDS
 * is the column order of each ROWS entry.
 */
package org.talend.sap.example;

import static com.sap.conn.jco.JCoMetaData.TYPE_CHAR;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT;
import static com.sap.conn.jco.JCoMetaData.TYPE_NUM;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.talend.sap.ISAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.table.ISAPTableData;

import sapsim.SAPSystem;

/**
 * Reads an SAP table with a WHERE filter and a field list. The SAP side is played by the in-process stand-in SAP
 * system of stubs/, which answers RFC_READ_TABLE from a few rows of table SCARR.
 */
public final class ReadTableExample {

	/** the fields of SCARR with their lengths */
	private static final Map<String, Integer> FIELDS = new LinkedHashMap<>();
	/** the rows of SCARR */
	private static final List<String[]> ROWS = Arrays.asList(new String[] { "AA", "American Airlines", "USD" },
			new String[] { "AF", "Air France", "EUR" }, new String[] { "LH", "Lufthansa", "EUR" },
			new String[] { "QF", "Qantas Airways", "AUD" });
	/** a condition of the WHERE clause: connector, field, operator, literal */
	private static final Pattern CONDITION = Pattern.compile(
			"\\s*(?:(AND|OR)\\s+)?(\\w+)\\s*(=|<>)\\s*'([^']*)'\\s*", Pattern.CASE_INSENSITIVE);

	static {
		// Insertion order must match the columns of ROWS, because readTable looks up a value with
		// keys.indexOf(name); the numbers are the field widths that drive offsets and padding.
		FIELDS.put("CARRID", 3);
		FIELDS.put("CARRNAME", 20);
		FIELDS.put("CURRCODE", 5);
	}

	private ReadTableExample() {
	}

	public static void main(final String[] args) throws Exception {
		final SAPSystem sap = new SAPSystem("sap.example");
		sap.logon("DEMO", "demo");
		// The OPTIONS, FIELDS and DATA tables of RFC_READ_TABLE below name these record types.
		sap.recordType("RFC_DB_OPT").field("TEXT", TYPE_CHAR, 72);
		sap.recordType("RFC_DB_FLD").field("FIELDNAME", TYPE_CHAR, 30).field("OFFSET", TYPE_NUM, 6)
				.field("LENGTH", TYPE_NUM, 6).field("TYPE", TYPE_CHAR, 1).field("FIELDTEXT", TYPE_CHAR, 60);
		sap.recordType("TAB512").field("WA", TYPE_CHAR, 512);
		sap.function("RFC_READ_TABLE").importing("QUERY_TABLE", TYPE_CHAR, 30).importing("ROWCOUNT", TYPE_INT, 10)
				.importing("ROWSKIPS", TYPE_INT, 10).tables("OPTIONS", "RFC_DB_OPT").tables("FIELDS", "RFC_DB_FLD")
				.tables("DATA", "TAB512").handler(ReadTableExample::readTable);

		final ISAPConnection connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
		try {
			// With this filter, AF and LH pass on EUR and QF passes on its carrier ID, so three
			// lines are printed; AA fails both conditions.
			final ISAPTableData data = connection.getTableDataService().getTableData("SCARR",
					Arrays.asList("CARRID", "CARRNAME"), "CURRCODE = 'EUR' or CARRID = 'QF'");
			while (data.nextRow()) {
				System.out.println(data.getString("CARRID") + " " + data.getString("CARRNAME"));
			}
		} finally {
			// The connection is closed before the system it talks to is shut down, and both run
			// even when reading fails.
			connection.close();
			sap.shutdown();
		}
	}

	/** plays SAP: answers RFC_READ_TABLE from the rows of SCARR */
	private static void readTable(final JCoFunction function) throws com.sap.conn.jco.JCoException {
		// Only SCARR is known, and any other name is answered with the ABAP exception
		// TABLE_NOT_AVAILABLE.
		if (!"SCARR".equals(function.getImportParameterList().getString("QUERY_TABLE"))) {
			throw SAPSystem.abapException("TABLE_NOT_AVAILABLE", "Table not available");
		}
		final JCoTable fields = function.getTableParameterList().getTable("FIELDS");
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < fields.getNumRows(); i++) {
			fields.setRow(i);
			names.add(fields.getString("FIELDNAME"));
		}
		// When no field is requested, all fields are returned in FIELDS order.
		if (names.isEmpty()) {
			names.addAll(FIELDS.keySet());
		}
		// The requested names are saved first, then the table is refilled in request order with
		// offset, length and type, so the caller can cut the work areas.
		fields.clear();
		int offset = 0;
		for (final String name : names) {
			// An unknown name aborts the call with FIELD_NOT_VALID; rows appended for earlier
			// names stay in the cleared table.
			if (!FIELDS.containsKey(name)) {
				throw SAPSystem.abapException("FIELD_NOT_VALID", "Field not valid: " + name);
			}
			fields.appendRow();
			fields.setValue("FIELDNAME", name);
			fields.setValue("OFFSET", String.valueOf(offset));
			fields.setValue("LENGTH", String.valueOf(FIELDS.get(name)));
			fields.setValue("TYPE", "C");
			fields.setValue("FIELDTEXT", name);
			// Offsets are running sums of widths: for CARRID and CARRNAME they are 0 and 3, and
			// the work area is 23 characters long.
			offset += FIELDS.get(name);
		}
		final JCoTable options = function.getTableParameterList().getTable("OPTIONS");
		final StringBuilder where = new StringBuilder();
		// Each option row is followed by one space, so a condition split over several rows is
		// joined back together.
		for (int i = 0; i < options.getNumRows(); i++) {
			options.setRow(i);
			where.append(options.getString(0)).append(' ');
		}
		final JCoTable data = function.getTableParameterList().getTable("DATA");
		final List<String> keys = new ArrayList<>(FIELDS.keySet());
		for (final String[] row : ROWS) {
			if (matches(where.toString(), keys, row)) {
				final StringBuilder workArea = new StringBuilder();
				for (final String name : names) {
					// Each value is left-aligned and padded with spaces to its field width, for
					// example "AF" becomes "AF " before the 20-character CARRNAME.
					workArea.append(String.format("%-" + FIELDS.get(name) + "s", row[keys.indexOf(name)]));
				}
				data.appendRow();
				data.setValue("WA", workArea.toString());
			}
		}
	}

	/** evaluates a WHERE clause of conditions "FIELD = 'value'" or "FIELD <> 'value'" from left to right */
	private static boolean matches(final String where, final List<String> keys, final String[] row)
			throws com.sap.conn.jco.JCoException {
		// A blank clause accepts every row.
		if (where.isBlank()) {
			return true;
		}
		final Matcher matcher = CONDITION.matcher(where);
		boolean result = false;
		int end = 0;
		// lookingAt anchors at the start of the region, so each condition must begin right where
		// the previous one ended.
		while (matcher.lookingAt()) {
			final int index = keys.indexOf(matcher.group(2).toUpperCase());
			// The loop stops on an unknown field, or when the connector rule breaks: the first
			// condition has no AND or OR, and every later one has one.
			if (index < 0 || (end == 0) != (matcher.group(1) == null)) {
				break;
			}
			// The test is true when the equality result agrees with the operator, that is equal
			// under "=" or different under "<>"; literals are compared case-sensitively, while
			// field names are upper-cased.
			final boolean condition = row[index].equals(matcher.group(4)) == "=".equals(matcher.group(3));
			// There is no precedence: "A OR B AND C" is read as (A OR B) AND C. For the QF row,
			// CURRCODE = 'EUR' is false, then OR with CARRID = 'QF' gives true.
			result = end == 0 ? condition : "AND".equalsIgnoreCase(matcher.group(1)) ? result && condition
					: result || condition;
			end = matcher.end();
			matcher.region(end, where.length());
		}
		// Text the loop did not consume, whether a bad condition or trailing words, fails the
		// whole call with OPTION_NOT_VALID; trailing spaces are consumed by the pattern.
		if (end != where.length()) {
			throw SAPSystem.abapException("OPTION_NOT_VALID", "Option not valid: " + where);
		}
		return result;
	}
}
