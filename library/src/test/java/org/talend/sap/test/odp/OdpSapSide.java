/*
 * Simulates the SAP function modules used by the ODP, ADSO and CDS tests on an in-process
 * SAPSystem. Each define method registers handlers that read the call's import parameters and
 * tables, then fill the export and table parameters from the static test data here. State that
 * lives across calls sits in the instance fields: the subscription set the reset functions
 * consume, the open push requests with their packets and the ADSO rows they commit, and the paging
 * cursors and call count of CDS reads. The constructor declares the BAPIRET2 and LINE record types
 * that later definitions use, and ftpRoot must be set before the CDS batch function is called.
 */
package org.talend.sap.test.odp;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * Plays SAP for the ODP, ADSO and CDS tests: defines their function modules on an in-process SAP system and computes
 * the answers from the call's inputs and the test data here. The CDS batch "job" writes its files into the directory
 * an FTP server serves.
 */
final class OdpSapSide {

	/** SAPI sources: name, description, DataSource type, delta flag, full flag */
	static final String[][] SOURCES = { { "2LIS_11_VAITM", "Sales document item", "TRAN", "X", "X" },
			{ "0MATERIAL_ATTR", "Material", "ATTR", "", "X" }, { "0MATERIAL_TEXT", "Material text", "TEXT", "", "X" } };
	/** ODPs of context BW: name, semantics, English and German description, delta flag, full flag */
	static final String[][] BW_ODPS = { { "ZSALES_A", "F", "Sales actuals", "Verkauf Ist", "X", "X" },
			{ "0MATERIAL$T", "T", "Material texts", "Materialtexte", "", "X" } };
	/** fields of the first ODP of each context */
	static final String ODP_COLUMNS = "NAME,DESCRIPTION,TYPE,LENGTH,OUTPUTLENG,DECIMALS,KEYFLAG,SEL_SINGLE,SEL_INTERVAL,SEL_PATTERN,SEL_MANDATORY";
	/**
	 * Rows follow ODP_COLUMNS in order; only the first entry of SOURCES and of BW_ODPS gets these
	 * fields.
	 */
	static final String[][] ODP_FIELDS = { { "VBELN", "Sales document", "C", "10", "10", "0", "X", "X", "X", "X", "X" },
			{ "POSNR", "Item", "N", "6", "6", "0", "X", "X", "", "", "" }, { "NETWR", "Net value", "P", "15", "17", "2", "", "", "", "", "" },
			{ "ERDAT", "Created on", "D", "8", "8", "0", "", "X", "X", "", "" } };
	/** subscriptions: subscriber type|subscriber|process|data service */
	final Set<String> subscriptions = new HashSet<>();

	/** ADSOs: name, description, modification date and time */
	static final String[][] ADSOS = { { "ZSALES_A", "Sales actuals", "2024-03-01", "14:30:00" },
			{ "ZSALES_P", "Sales plan", "2024-02-10", "08:00:00" }, { "ZSTOCK", "Stock levels", "0000-00-00", "00:00:00" } };
	/** fields of every ADSO: name, text, type, length, output length, decimals, key, lowercase, InfoObject */
	static final String[][] ADSO_FIELDS = { { "MATERIAL", "Material", "C", "18", "18", "0", "X", "", "0MATERIAL" },
			{ "CALDAY", "Calendar day", "D", "8", "8", "0", "X", "", "0CALDAY" }, { "AMOUNT", "Amount", "P", "11", "14", "2", "", "", "0AMOUNT" },
			{ "NOTE", "Note", "C", "20", "20", "0", "", "X", "" }, { "WEIGHT", "Weight", "a", "16", "24", "0", "", "", "" },
			{ "CO2", "CO2 emission", "e", "34", "46", "0", "", "", "" } };
	/** the rows stored in each ADSO; open push requests by TSN: ADSO, rows, last packet; abort messages */
	final Map<String, List<Map<String, String>>> adsoRows = new HashMap<>();
	/**
	 * The ADSO name of a request stays recorded after close, so the size of this map also numbers
	 * new requests without repeating a TSN.
	 */
	final Map<String, String> tsnAdso = new HashMap<>();
	/**
	 * Rows sent so far for a request; a successful close moves them into adsoRows and drops the
	 * entry.
	 */
	final Map<String, List<Map<String, String>>> tsnRows = new HashMap<>();
	/**
	 * Number of the last packet accepted for a request; it is 0 right after open, so the first
	 * packet must be 1.
	 */
	final Map<String, Integer> tsnPacket = new HashMap<>();
	/**
	 * Message of the extraction error given at close, by TSN; the rows of such a request are not
	 * committed.
	 */
	final Map<String, String> aborted = new HashMap<>();

	/** CDS views: name, description, parameters */
	static final String[][] VIEWS = { { "ZC_SALESORDER", "Sales Orders", "P_CURRENCY,P_KEYDATE" },
			{ "ZC_SALESITEM", "Sales Order Items", "" }, { "ZC_PLANT", "", "" }, { "ZI_CUSTOMER", "Customer master", "" } };
	/** fields of ZC_SALESORDER by the metadata columns, then the runtime type */
	static final String VIEW_COLUMNS = "VIEWFIELD,DDTEXT,FIELDNAME,TABNAME,INTTYPE,DATATYPE,OUTPUTLEN,FLENGTH,DECIMALS";
	/**
	 * Each row holds ten values: the nine VIEW_COLUMNS and then the runtime type. row() fills only
	 * the named columns, so the metadata call leaves the last value out, while cdsSelect uses it
	 * for ET_FIELDS. An output length of 0, as for ORDERDATE, makes the field length serve as
	 * width.
	 */
	static final String[][] VIEW_FIELDS = { { "SALESORDER", "Sales order", "VBELN", "VBAK", "C", "CHAR", "10", "10", "0", "C" },
			{ "CUSTOMER", "Customer", "KUNNR", "VBAK", "C", "CHAR", "10", "10", "0", "C" },
			{ "AMOUNT", "Net value", "NETWR", "VBAK", "P", "CURR", "17", "15", "2", "P" },
			{ "ORDERDATE", "Order date", "ERDAT", "VBAK", "", "DATS", "0", "8", "0", "D" },
			{ "NOTE", "Note", "BSTKD", "VBKD", "C", "CHAR", "20", "20", "0", "C" } };
	/**
	 * Columns follow PARAMETERNAME,ABAPTYPE,DATATYPE,LENG,DECIMALS as the metadata function writes
	 * them.
	 */
	static final String[][] VIEW_PARAMS = { { "P_CURRENCY", "C", "CUKY", "5", "0" }, { "P_KEYDATE", "D", "DATS", "8", "0" } };
	/** rows of ZC_SALESORDER, amounts in EUR, and the exchange rates from EUR */
	static final String[][] ORDERS = { { "0000004711", "C100", "1250.00", "20240105", "urgent" },
			{ "0000004712", "C200", "99.90", "20240110", "" }, { "0000004713", "C100", "-40.00", "20240201", "credit memo" },
			{ "0000004714", "C100", "500.00", "20240215", "" }, { "0000004715", "C300", "75.25", "20240301", "late" } };
	/**
	 * Amounts are stored in EUR and multiplied by the rate of P_CURRENCY, so 1250.00 read in USD
	 * becomes 1375.00.
	 */
	static final Map<String, BigDecimal> RATES = Map.of("EUR", BigDecimal.ONE, "USD", new BigDecimal("1.1"));
	/** the position of running CDS reads by request, the number of read calls, the directory the FTP server serves */
	final Map<String, Integer> cursors = new HashMap<>();
	/**
	 * Counts every call of /CMT/TLND_CDS_PARA, including calls that cdsSelect rejects with an
	 * error row.
	 */
	int cdsCalls;
	/**
	 * Directory under which the CDS batch creates its out folder; it stays null until the test
	 * assigns it.
	 */
	Path ftpRoot;

	final SAPSystem sap;

	OdpSapSide(final String host) {
		// Both record types are declared here, so every define method can use BAPIRET2 for
		// returned messages and LINE for 1000-character data lines.
		sap = new SAPSystem(host);
		sap.recordType("BAPIRET2").field("TYPE", JCoMetaData.TYPE_CHAR, 1).field("MESSAGE", JCoMetaData.TYPE_CHAR, 220);
		sap.recordType("LINE").field("LINE", JCoMetaData.TYPE_CHAR, 1000);
	}

	/** '*' matches any characters */
	static boolean like(final String value, final String pattern) {
		// The pattern is quoted with \Q...\E, and each '*' closes the quote, inserts .* and
		// reopens it. So 0MATERIAL* becomes a regex for any name starting with 0MATERIAL, other
		// regex characters stay literal, and the whole value must match.
		return value.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
	}

	/** appends a row with the values of the comma-separated columns */
	static void row(final JCoTable table, final String columns, final String... values) {
		// Values beyond the named columns are ignored, which lets callers pass a whole data row;
		// fewer values than columns fail with an index error.
		table.appendRow();
		String[] names = columns.split(",");
		for (int i = 0; i < names.length; i++) {
			table.setValue(names[i], values[i]);
		}
	}

	/**
	 * Marks a BAPIRET2-style record, or the current table row, as an error carrying the message;
	 * table callers append the row first.
	 */
	static void error(final JCoRecord record, final String message) {
		record.setValue("TYPE", "E");
		record.setValue("MESSAGE", message);
	}

	void defineOdp() {
		// SAPI list: the DataSource type from column 2 goes into TYPE and the description from
		// column 1.
		sap.function("RODPS_REPL_SOURCES_GET_LIST").handler(f -> listOdps(f, SOURCES, "TYPE", 2, 1));
		sap.function("RODPS_REPL_SOURCE_GET_DETAIL").handler(f -> odpDetail(f, SOURCES, "I_QUEUENAME", 1));
		sap.function("RODPS_REPL_SOURCE_RESET").handler(f -> reset(f.getImportParameterList(), "I_QUEUENAME"));
		// BW list: semantics come from column 1, and the description from column 3 when I_LANGU is
		// D, otherwise the English text in column 2; context() rejects any context but BW first.
		sap.function("RODPS_REPL_ODP_GET_LIST")
				.handler(f -> listOdps(f, BW_ODPS, "SEMANTICS", 1, "D".equals(context(f).getString("I_LANGU")) ? 3 : 2));
		sap.function("RODPS_REPL_ODP_GET_DETAIL").handler(f -> {
			// Called only for its check, which throws CONTEXT_UNKNOWN unless I_CONTEXT is BW.
			context(f);
			odpDetail(f, BW_ODPS, "I_ODPNAME", 2);
		});
		// The BW reset reads its parameters from the import list that context() returns after the
		// same check.
		sap.function("RODPS_REPL_ODP_RESET").handler(f -> reset(context(f), "I_ODPNAME"));
	}

	private static JCoParameterList context(final JCoFunction f) throws JCoException {
		if (!"BW".equals(f.getImportParameterList().getString("I_CONTEXT"))) {
			throw SAPSystem.abapException("CONTEXT_UNKNOWN", "unknown context");
		}
		return f.getImportParameterList();
	}

	private static void listOdps(final JCoFunction f, final String[][] odps, final String typeColumn, final int type, final int text) {
		for (String[] odp : odps) {
			// Each name is checked against I_SEARCH_PATTERN with like(), so a pattern without '*'
			// must equal the name.
			if (like(odp[0], f.getImportParameterList().getString("I_SEARCH_PATTERN"))) {
				row(f.getTableParameterList().getTable("ET_NODES"), "NODENAME,DESCRIPTION," + typeColumn, odp[0], odp[text], odp[type]);
			}
		}
	}

	private static void odpDetail(final JCoFunction f, final String[][] odps, final String nameParameter, final int text)
			throws JCoException {
		for (String[] odp : odps) {
			if (odp[0].equals(f.getImportParameterList().getString(nameParameter))) {
				f.getExportParameterList().setValue("E_DESCRIPTION", odp[text]);
				// Delta and full flags are the last two columns, so one lookup serves SOURCES with
				// five columns and BW_ODPS with six.
				f.getExportParameterList().setValue("E_DELTA", odp[odp.length - 2]);
				f.getExportParameterList().setValue("E_FULL", odp[odp.length - 1]);
				// Identity comparison with the first entry: only 2LIS_11_VAITM and ZSALES_A get
				// ODP_FIELDS, and every other ODP answers with an empty field table.
				for (String[] field : odp == odps[0] ? ODP_FIELDS : new String[0][]) {
					row(f.getTableParameterList().getTable("ET_FIELDS"), ODP_COLUMNS, field);
				}
				return;
			}
		}
		// Reached only when no entry has the requested name.
		throw SAPSystem.abapException("NOT_FOUND", "Data source does not exist");
	}

	private void reset(final JCoParameterList in, final String nameParameter) throws JCoException {
		// The key joins subscriber type, subscriber, process and data service with '|', the same
		// form the tests add to subscriptions.
		String key = String.join("|", in.getString("I_SUBSCRIBER_TYPE"), in.getString("I_SUBSCRIBER_NAME"),
				in.getString("I_SUBSCRIBER_PROCESS"), in.getString(nameParameter));
		// Removing the key consumes the subscription, so a second reset with the same request
		// raises NO_SUBSCRIPTION.
		if (!subscriptions.remove(key)) {
			throw SAPSystem.abapException("NO_SUBSCRIPTION", "No subscription " + key);
		}
	}

	private static String[] adso(final String name) {
		// Returns null when no ADSO has the name; callers treat that as not found.
		return Arrays.stream(ADSOS).filter(a -> a[0].equals(name)).findFirst().orElse(null);
	}

	void defineAdso() {
		sap.function("RSO_PUSH_GETLIST").handler(f -> {
			for (String[] adso : ADSOS) {
				// An ADSO is listed only when both its name and its long text pass their selection
				// tables; empty selection tables select everything.
				if (selected(f.getTableParameterList().getTable("SELNAME"), "NAMELOW", adso[0])
						&& selected(f.getTableParameterList().getTable("SELTEXTLONG"), "TEXTLONGLOW", adso[1])) {
					// Passing the whole ADSO row fills only OBJECT_NAME and TEXTLONG; the date and
					// time values are ignored.
					row(f.getTableParameterList().getTable("LIST"), "OBJECT_NAME,TEXTLONG", adso);
				}
			}
		});
		sap.function("RSO_PUSH_GETDETAIL").handler(f -> {
			String[] adso = adso(f.getImportParameterList().getString("OBJECT_NAME"));
			// This module reports failure in the RETURN structure instead of raising an exception,
			// which also happens when OBJECT_TYPE is not ADSO.
			if (adso == null || !"ADSO".equals(f.getImportParameterList().getString("OBJECT_TYPE"))) {
				error(f.getExportParameterList().getStructure("RETURN"), "Object does not exist");
				return;
			}
			JCoStructure header = f.getExportParameterList().getStructure("HEADER");
			String[] names = { "OBJECT_NAME", "TEXTLONG", "MODIFICATIONDATE", "MODIFICATIONTIME" };
			for (int i = 0; i < names.length; i++) {
				// The first four ADSO columns map in order onto the header fields.
				header.setValue(names[i], adso[i]);
			}
			for (int i = 0; i < ADSO_FIELDS.length; i++) {
				// POSIT numbers the fields from 1 in ADSO_FIELDS order.
				row(f.getTableParameterList().getTable("FIELDS"), "FIELDNM,TEXTLONG,INTTYPE,LENG,OUTPUTLEN,DECIMALS,KEYFIELD,LOWERCASE,INFOOBJECT,POSIT",
						append(ADSO_FIELDS[i], String.valueOf(i + 1)));
			}
		});
		sap.function("RSO_PUSH_REQUEST_OPEN").handler(f -> {
			String name = f.getImportParameterList().getString("OBJECT_NAME");
			// TSNs are numbered from the count of requests ever opened: the first is TSN00001, the
			// next TSN00002.
			String tsn = String.format("TSN%05d", tsnAdso.size() + 1);
			tsnAdso.put(tsn, name);
			tsnRows.put(tsn, new ArrayList<>());
			tsnPacket.put(tsn, 0);
			f.getExportParameterList().setValue("REQUEST_TSN", tsn);
		});
		sap.function("RSO_PUSH_SEND_STRING").parameter('I', "DATA", JCoMetaData.TYPE_TABLE, 0, "LINE")
				.tables("RETURN_TAB", "BAPIRET2").handler(f -> {
					JCoParameterList in = f.getImportParameterList();
					String tsn = in.getString("REQUEST_TSN");
					// A packet is refused when its object name differs from the one the request
					// was opened for, or when its number is not the last accepted one plus one.
					// Otherwise its lines are parsed from offset 0 into the request's rows.
					String message = !in.getString("OBJECT_NAME").equals(tsnAdso.get(tsn)) || in.getInt("PACKETNUMBER") != tsnPacket.get(tsn) + 1
							? "Packet out of order" : parseRows(in.getTable("DATA"), 0, tsnRows.get(tsn));
					// The packet number is recorded even for a refused packet, so the next packet
					// is checked against it.
					tsnPacket.put(tsn, in.getInt("PACKETNUMBER"));
					if (message != null) {
						// The error goes into a newly appended RETURN_TAB row; a packet without
						// error leaves the table empty.
						f.getTableParameterList().getTable("RETURN_TAB").appendRow();
						error(f.getTableParameterList().getTable("RETURN_TAB"), message);
					}
				});
		sap.function("RSO_PUSH_REQUEST_CLOSE").handler(f -> {
			String tsn = f.getImportParameterList().getString("REQUEST_TSN");
			JCoStructure extractionError = f.getImportParameterList().getStructure("EXTRACTIONERROR");
			// An extraction error of type E aborts the request and keeps its rows out of the ADSO.
			if (extractionError.getChar("TYPE") == 'E') {
				aborted.put(tsn, extractionError.getString("MESSAGE"));
			} else {
				// Rows are appended to any already stored for the ADSO, so several closed requests
				// accumulate.
				adsoRows.computeIfAbsent(tsnAdso.get(tsn), k -> new ArrayList<>()).addAll(tsnRows.remove(tsn));
			}
		});
	}

	private static String[] append(final String[] values, final String value) {
		// Returns a copy one element longer with the value last; used to add the position column.
		String[] all = Arrays.copyOf(values, values.length + 1);
		all[values.length] = value;
		return all;
	}

	private static boolean selected(final JCoTable selection, final String column, final String value) {
		for (int i = 0; i < selection.getNumRows(); i++) {
			selection.setRow(i);
			// Every row must include (sign I) a pattern (option CP) that the value matches; any
			// other sign or option, or a failed match, deselects the value.
			if (!"I".equals(selection.getString("SIGN")) || !"CP".equals(selection.getString("OPTION"))
					|| !like(value, selection.getString(column))) {
				return false;
			}
		}
		return true;
	}

	void defineAdsoBwOnHana() {
		sap.function("/CMT/TLND_BI_ADSO_GETLIST").handler(f -> {
			for (String[] adso : ADSOS) {
				if (like(adso[0], f.getImportParameterList().getString("IV_ADSONAME"))) {
					row(f.getExportParameterList().getTable("ET_ADSO_LIST"), "OBJNM,TXTLG", adso);
				}
			}
		});
		sap.function("/CMT/TLND_BI_ADSO_GETMETA").handler(f -> {
			if (adso(f.getImportParameterList().getString("IV_ADSONAME")) == null) {
				throw SAPSystem.abapException("ADSO_NOT_FOUND", "ADSO does not exist");
			}
			String columns = "FIELDNAME,FIELDTEXT,INTTYPE,LENG,OUTPUTLEN,DECIMALS,KEYFLAG,LOWERCASE,INFOOBJECT,POSITION";
			// RECORDMODE comes first at position 1, one character wide; the ADSO fields follow at
			// positions 2 to 7.
			row(f.getExportParameterList().getTable("EV_FIELDS"), columns, "RECORDMODE", "", "C", "1", "1", "0", "", "", "", "1");
			for (int i = 0; i < ADSO_FIELDS.length; i++) {
				row(f.getExportParameterList().getTable("EV_FIELDS"), columns, append(ADSO_FIELDS[i], String.valueOf(i + 2)));
			}
		});
		sap.function("/CMT/TLND_BI_ADSO_WRITE_DU").parameter('I', "IT_RFCDATA_STRING", JCoMetaData.TYPE_TABLE, 0, "LINE")
				.handler(f -> {
					List<Map<String, String>> rows = new ArrayList<>();
					// Parsing starts at offset 1, which skips the one-character RECORDMODE that
					// leads the layout GETMETA reports.
					String message = parseRows(f.getImportParameterList().getTable("IT_RFCDATA_STRING"), 1, rows);
					row(f.getExportParameterList().getTable("ET_MSG"), "MSGTY,MSGID,MSGNO", message == null ? "I" : "E", "RSDSO_DU",
							message == null ? "001" : "012");
					// Rows are stored only when every line passed, so a rejected call stores none
					// of its lines.
					if (message == null) {
						adsoRows.computeIfAbsent(f.getImportParameterList().getString("I_ADSONM"), k -> new ArrayList<>()).addAll(rows);
						f.getExportParameterList().setValue("E_LINES_INSERTED", rows.size());
					}
				});
	}

	/** cuts the fixed-width rows (from the given offset on) by the ADSO layout and checks them; returns the first error */
	private static String parseRows(final JCoTable data, final int start, final List<Map<String, String>> rows) {
		for (int r = 0; r < data.getNumRows(); r++) {
			data.setRow(r);
			// Padding with 100 blanks lets fields lying past the end of a short line read as
			// blank.
			String line = data.getString(0) + " ".repeat(100);
			Map<String, String> row = new LinkedHashMap<>();
			int offset = start;
			for (String[] field : ADSO_FIELDS) {
				// Widths are the output lengths in column 4: MATERIAL 18, CALDAY 8, AMOUNT 14,
				// NOTE 20, WEIGHT 24 and CO2 46. With start 0 the fields therefore begin at
				// offsets 0, 18, 26, 40, 60 and 84.
				int length = Integer.parseInt(field[4]);
				String value = line.substring(offset, offset += length).trim();
				// Fields without the lowercase flag in column 7 reject any value that changes when
				// uppercased, e.g. abc in MATERIAL; NOTE accepts it.
				if (field[7].isEmpty() && !value.equals(value.toUpperCase())) {
					// The first bad value ends parsing; rows parsed before it remain in the list.
					return "Value '" + value + "' of " + field[0] + " contains lowercase letters";
				}
				// Packed fields need digits, a point, exactly the field's decimals and an optional
				// trailing minus: 12.50- passes, while -12.50 and a blank value fail. Dates need
				// eight digits, and the other types take any text.
				if (!value.matches(field[2].equals("P") ? "\\d+\\.\\d{" + field[5] + "}-?" : field[2].equals("D") ? "\\d{8}" : ".*")) {
					return "Value '" + value + "' of " + field[0] + " is not valid";
				}
				// A trailing minus moves to the front, so 12.50- is stored as -12.50.
				row.put(field[0], value.endsWith("-") ? "-" + value.substring(0, value.length() - 1) : value);
			}
			rows.add(row);
		}
		return null;
	}

	void defineCds() {
		sap.function("/CMT/TLND_CDS_PARA_GET_VIEWS").handler(f -> {
			String name = f.getImportParameterList().getString("IV_VIEWNAME");
			boolean withParameters = "X".equals(f.getImportParameterList().getString("IV_WITH_PARAMS_ONLY"));
			for (String[] view : VIEWS) {
				// An empty IV_VIEWNAME lists every view; with IV_WITH_PARAMS_ONLY set to X only
				// views with parameters qualify, which here is ZC_SALESORDER alone.
				if ((name.isEmpty() || like(view[0], name)) && (!withParameters || !view[2].isEmpty())) {
					row(f.getExportParameterList().getTable("ET_VIEWS"), "VIEWNAME,DDTEXT", view);
				}
			}
		});
		sap.function("/CMT/TLND_CDS_PARA_GET_METADAT").handler(f -> {
			// Only the first view, ZC_SALESORDER, has metadata; every other name gets an error row
			// in ET_RETURN.
			if (!VIEWS[0][0].equals(f.getImportParameterList().getString("IV_VIEWNAME"))) {
				cdsError(f, "View has no metadata");
				return;
			}
			f.getExportParameterList().getStructure("ES_VIEW_HEADER").setValue("VIEWNAME", VIEWS[0][0]);
			f.getExportParameterList().getStructure("ES_VIEW_HEADER").setValue("DDTEXT", VIEWS[0][1]);
			for (String[] field : VIEW_FIELDS) {
				row(f.getExportParameterList().getTable("ET_FIELDS"), VIEW_COLUMNS, field);
			}
			for (String[] parameter : VIEW_PARAMS) {
				row(f.getExportParameterList().getTable("ET_PARAMS"), "PARAMETERNAME,ABAPTYPE,DATATYPE,LENG,DECIMALS", parameter);
			}
		});
		sap.function("/CMT/TLND_CDS_PARA").parameter('E', "ET_DATA", JCoMetaData.TYPE_TABLE, 0, "LINE").handler(f -> {
			// Counted before selecting, so a call rejected by cdsSelect still counts.
			cdsCalls++;
			List<String> records = cdsSelect(f);
			// The whole import list serialized as XML keys the cursor, so a read continues only
			// when it is repeated with identical inputs; any changed input starts a new read at
			// the first record.
			String key = f.getImportParameterList().toXML();
			int size = f.getImportParameterList().getInt("IV_FETCHSIZE");
			int from = cursors.getOrDefault(key, 0);
			// A fetch size of 0 or less returns everything at once. With five records and size 2,
			// three identical calls return records 0-1, 2-3 and 4, and the last one sets
			// EV_NO_MORE_DATA to X.
			int to = size <= 0 ? records.size() : Math.min(records.size(), from + size);
			for (String record : records.subList(from, to)) {
				row(f.getExportParameterList().getTable("ET_DATA"), "LINE", record);
			}
			f.getExportParameterList().setValue("EV_NO_MORE_DATA", to == records.size() ? "X" : "");
			// The cursor is dropped after the last page, so the same call made again starts at the
			// first record.
			if (to == records.size()) {
				cursors.remove(key);
			} else {
				cursors.put(key, to);
			}
		});
		sap.function("/CMT/TLND_CDS_PARA_BATCH").handler(f -> {
			List<String> records = cdsSelect(f);
			// The file head is IV_PREFIX followed by _42, and the job name is derived from it.
			String head = f.getImportParameterList().getString("IV_PREFIX") + "_42";
			JCoParameterList out = f.getExportParameterList();
			out.setValue("EV_PATH", "out");
			out.setValue("EV_FILENAME_HEAD", head);
			out.setValue("EV_JOBNAME", "CDS_" + head);
			out.setValue("EV_JOBCOUNT", "42");
			// A fetch size below 1 is raised to 1, so every data file holds at least one record
			// and the loop advances.
			int size = Math.max(1, f.getImportParameterList().getInt("IV_FETCHSIZE"));
			try {
				Path dir = Files.createDirectories(ftpRoot.resolve("out"));
				// The start marker comes first and the end marker last, and each numbered .dat is
				// followed by its own .end; five records at size 2 give files _0001 to _0003.
				Files.writeString(dir.resolve(head + "_start.stt"), "");
				for (int p = 0; p * size < records.size(); p++) {
					String name = String.format("%s_%04d", head, p + 1);
					// Files.write puts a line separator after each record.
					Files.write(dir.resolve(name + ".dat"), records.subList(p * size, Math.min(records.size(), (p + 1) * size)));
					Files.writeString(dir.resolve(name + ".end"), "");
				}
				Files.writeString(dir.resolve(head + "_end.end"), "");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static void cdsError(final JCoFunction f, final String message) {
		// The error row is appended before error() fills it.
		f.getExportParameterList().getTable("ET_RETURN").appendRow();
		error(f.getExportParameterList().getTable("ET_RETURN"), message);
	}

	/** fills ET_FIELDS and gives the fixed-width records of a CDS read; none after an error in ET_RETURN */
	private static List<String> cdsSelect(final JCoFunction f) {
		JCoParameterList in = f.getImportParameterList();
		Map<String, String> parameters = new HashMap<>();
		// Parameter values are kept by name from IT_PARAMS_IN; a repeated name keeps its last
		// value.
		JCoTable parameterTable = in.getTable("IT_PARAMS_IN");
		for (int i = 0; i < parameterTable.getNumRows(); i++) {
			parameterTable.setRow(i);
			parameters.put(parameterTable.getString("PARAMETERNAME"), parameterTable.getString("VALUE"));
		}
		List<String> records = new ArrayList<>();
		BigDecimal rate = RATES.get(parameters.get("P_CURRENCY"));
		// Any source other than ZC_SALESORDER, or a currency without a rate, ends the read with an
		// error row and no records.
		if (!VIEWS[0][0].equals(in.getString("IV_FROM_STATEMENT")) || rate == null) {
			cdsError(f, "View needs parameter P_CURRENCY (EUR or USD)");
			return records;
		}
		List<Integer> fields = new ArrayList<>();
		JCoTable requested = in.getTable("IT_FIELDS");
		for (int i = 0; i < requested.getNumRows(); i++) {
			requested.setRow(i);
			for (int j = 0; j < VIEW_FIELDS.length; j++) {
				// Each requested name adds its matching field index and '*' adds all five. The
				// record layout therefore follows the request order, and a field asked for twice
				// appears twice.
				if (VIEW_FIELDS[j][0].equals(requested.getString("FIELDNAME")) || "*".equals(requested.getString("FIELDNAME"))) {
					fields.add(j);
				}
			}
		}
		int offset = 0;
		for (int j : fields) {
			// The width is the output length, or the field length when the output length is 0, so
			// ORDERDATE is 8 wide.
			String length = VIEW_FIELDS[j][VIEW_FIELDS[j][6].equals("0") ? 7 : 6];
			row(f.getExportParameterList().getTable("ET_FIELDS"), "FIELDNAME,ALIASNAME,TABLENAME,TYPE,LENGTH,OFFSET,FIELDTEXT",
					VIEW_FIELDS[j][0], "", VIEWS[0][0], VIEW_FIELDS[j][9], length, String.valueOf(offset), VIEW_FIELDS[j][1]);
			// Offsets accumulate: with '*' the fields start at 0, 10, 20, 37 and 45.
			offset += Integer.parseInt(length);
		}
		// the WHERE clause: FIELD = 'value' or FIELD <> 'value' conditions joined by AND
		String[] where = in.getString("IV_WHERE_CLAUSE").isBlank() ? new String[0] : in.getString("IV_WHERE_CLAUSE").split(" AND ");
		int skip = in.getInt("IV_ROWSKIPS");
		for (String[] order : ORDERS) {
			String[] values = order.clone();
			// Conversion happens before the WHERE check, so conditions on AMOUNT compare the
			// converted value, written with two decimals.
			values[2] = new BigDecimal(order[2]).multiply(rate).setScale(2, RoundingMode.HALF_UP).toPlainString();
			// Rows dated after P_KEYDATE drop out, since yyyyMMdd text orders like dates; without
			// the parameter every row passes.
			boolean selected = parameters.getOrDefault("P_KEYDATE", "99991231").compareTo(values[3]) >= 0;
			for (String condition : where) {
				Matcher m = Pattern.compile("(\\w+)\\s*(<>|=)\\s*'(.*)'").matcher(condition.trim());
				m.matches();
				// The column name is looked up among the VIEW_FIELDS names, whose order matches
				// the ORDERS columns; = keeps rows whose value equals the literal, and <> keeps
				// those where it differs.
				selected &= values[Arrays.stream(VIEW_FIELDS).map(v -> v[0]).toList().indexOf(m.group(1))].equals(m.group(3)) == m.group(2).equals("=");
			}
			// IV_ROWSKIPS is consumed only by rows that passed the filters. Once IV_ROWCOUNT
			// records are collected the rest are passed over, and a count of 0 or less means no
			// limit.
			if (!selected || skip-- > 0 || in.getInt("IV_ROWCOUNT") > 0 && records.size() == in.getInt("IV_ROWCOUNT")) {
				continue;
			}
			StringBuilder record = new StringBuilder();
			for (int j : fields) {
				String length = VIEW_FIELDS[j][VIEW_FIELDS[j][6].equals("0") ? 7 : 6];
				// A negative value moves its sign to the end, so -44.00 becomes 44.00-.
				String value = values[j].startsWith("-") ? values[j].substring(1) + "-" : values[j];
				// Packed fields are right-aligned in their width and all others left-aligned;
				// AMOUNT 99.90 in EUR becomes 12 blanks followed by 99.90.
				record.append(String.format("%" + (VIEW_FIELDS[j][9].equals("P") ? "" : "-") + length + "s", value));
			}
			records.add(record.toString());
		}
		return records;
	}
}
