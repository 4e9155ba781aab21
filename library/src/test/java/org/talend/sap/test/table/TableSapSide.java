/*
 * Simulates SAP's table-reading and dictionary function modules for the table tests, over a few
 * in-memory tables. Tab instances register themselves in TABLES from the static block, and
 * define() declares the record types and the four function modules, binding each to a handler
 * here. readTable serves both the standard reader, with its FIELDS and OPTIONS tables, and the
 * custom one, with separate export tables. fieldInfo answers dictionary queries and takes check
 * tables from DD08L rows. joinBatch builds joined rows with from() and writes start marker, data
 * and end files under the FTP root, and the nested parser Where evaluates WHERE and ON conditions.
 */
package org.talend.sap.test.table;

import static com.sap.conn.jco.JCoMetaData.TYPE_CHAR;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT;
import static com.sap.conn.jco.JCoMetaData.TYPE_NUM;
import static com.sap.conn.jco.JCoMetaData.TYPE_STRING;
import static com.sap.conn.jco.JCoMetaData.TYPE_TABLE;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * Plays SAP for the table tests: RFC_READ_TABLE, /CMT/TLND_TABLE, DDIF_FIELDINFO_GET and
 * /CMT/TLND_TABLE_JOIN_BATCH answer from the test tables held here (dictionary and rows), evaluating
 * WHERE conditions over the rows; the join batch writes its files into a directory served by FTP.
 */
final class TableSapSide {

	/** a test table: columns {name, type code, length, decimals, key flag, text} and rows */
	static final class Tab {
		final String name;
		final String[][] cols;
		final List<String[]> rows = new ArrayList<>();

		Tab(String name, String... cols) {
			this.name = name;
			// Each column spec splits into at most six parts, so the text in the last part may
			// contain blanks, e.g. Created on.
			this.cols = Arrays.stream(cols).map(c -> c.split(" ", 6)).toArray(String[][]::new);
			// Construction registers the table, so every function module sees it once its
			// constructor has run.
			TABLES.put(name, this);
		}

		Tab rows(String... values) {
			// The -1 limit keeps trailing empty values: O2|M2|00001| yields four values with an
			// empty NOTE.
			Arrays.stream(values).forEach(v -> rows.add(v.split("\\|", -1)));
			return this;
		}

		/**
		 * Returns the column's position by exact name, or -1 when absent; callers treat -1 as an
		 * unknown field.
		 */
		int index(String col) {
			for (int i = 0; i < cols.length; i++) {
				if (cols[i][0].equals(col)) {
					return i;
				}
			}
			return -1;
		}

		/** a row by column name, or by "alias~column" and "table~column" when an alias is given */
		Map<String, String> map(String[] row, String alias) {
			Map<String, String> map = new HashMap<>();
			for (int i = 0; i < cols.length; i++) {
				// Without an alias the keys are bare column names, as the single-table reader
				// uses; with one they are alias~column. The table~column key is always added, so a
				// join can name a column either way.
				map.put(alias == null ? cols[i][0] : alias + "~" + cols[i][0], row[i]);
				map.put(name + "~" + cols[i][0], row[i]);
			}
			return map;
		}
	}

	/** the test tables by name */
	static final Map<String, Tab> TABLES = new LinkedHashMap<>();
	static {
		// Column specs give name, type, length, decimals, key flag (X or -) and text. ZMAT holds a
		// price with a trailing minus (3.00-) and an empty price.
		new Tab("ZMAT", "MATNR C 10 0 X Material", "MAKTX C 20 0 - Description", "PRICE P 9 2 - Price",
				"ERSDA D 8 0 - Created on", "STOCK I 10 0 - Stock").rows("M1|Screw|12.50|20240115|5",
						"M2|Bolt|3.00-|00000000|12", "M3|Nut||20231201|7", "M4|Washer big|1.25|20240301|30");
		new Tab("ZORD", "ORDNR C 10 0 X Order", "MATNR C 10 0 - Material", "QTY N 5 0 - Quantity",
				"NOTE C 12 0 - Note").rows("O1|M1|00002|rush\torder", "O2|M2|00001|", "O3|M1|00005|", "O4|M4|00003|",
						"O5|M9|00004|");
		// Reading ZSECRET always fails with NOT_AUTHORIZED.
		new Tab("ZSECRET", "PIN C 4 0 X Pin").rows("1234");
		// ZLONG's two columns span 520 characters, more than the 512 the standard reader allows.
		new Tab("ZLONG", "ID C 10 0 X Id", "TEXT C 510 0 - Text");
		// DD08L rows give the check table by table and field; fieldInfo reads them.
		new Tab("DD08L", "TABNAME C 30 0 X Table", "FIELDNAME C 30 0 X Field", "CHECKTABLE C 30 0 - Check table",
				"CHECKFLAG C 1 0 - Checked").rows("ZORD|MATNR|ZMAT|X", "ZSTK|MATNR|ZMAT|", "ZORD|KUNNR|ZCUS|X");
		new Tab("DD02T", "TABNAME C 30 0 X Table", "DDLANGUAGE C 2 0 X Language", "DDTEXT C 60 0 - Text").rows(
				"ZMAT|EN|Materials", "ZMAT|DE|Material", "ZORD|EN|Orders of Materials", "ZCUS|EN|Customers",
				"MARA|EN|General Material Data");
	}

	private TableSapSide() {
	}

	/** defines the function modules on the system; the join batch writes below ftpRoot */
	static void define(SAPSystem sap, Path ftpRoot) {
		// Record types come first because the function definitions below name them for their table
		// parameters.
		sap.recordType("RFC_DB_FLD").field("FIELDNAME", TYPE_CHAR, 30).field("OFFSET", TYPE_NUM, 6)
				.field("LENGTH", TYPE_NUM, 6).field("TYPE", TYPE_CHAR, 1).field("FIELDTEXT", TYPE_CHAR, 60);
		sap.recordType("RFC_DB_OPT").field("TEXT", TYPE_STRING, 0);
		sap.recordType("TAB512").field("WA", TYPE_CHAR, 512);
		sap.recordType("DFIES").field("FIELDNAME", TYPE_CHAR, 30).field("FIELDTEXT", TYPE_CHAR, 60)
				.field("SCRTEXT_L", TYPE_CHAR, 40).field("KEYFLAG", TYPE_CHAR, 1).field("LENG", TYPE_INT, 10)
				.field("OUTPUTLEN", TYPE_INT, 10).field("INTTYPE", TYPE_CHAR, 1).field("DECIMALS", TYPE_INT, 10)
				.field("CHECKTABLE", TYPE_CHAR, 30).field("REFTABLE", TYPE_CHAR, 30).field("REFFIELD", TYPE_CHAR, 30);
		sap.recordType("JOIN_FLD").field("TABLENAME", TYPE_CHAR, 30).field("FIELDNAME", TYPE_CHAR, 30)
				.field("ALIASNAME", TYPE_CHAR, 30).field("REPLACE_CNTRL", TYPE_CHAR, 1).field("TYPE", TYPE_CHAR, 1)
				.field("LENGTH", TYPE_NUM, 6);
		sap.recordType("BAPIRET2").field("TYPE", TYPE_CHAR, 1).field("MESSAGE", TYPE_CHAR, 220);
		// The standard reader takes fields and WHERE lines in table parameters and returns its
		// results in them. The custom reader below takes the WHERE clause as one string and
		// returns separate export tables.
		sap.function("RFC_READ_TABLE").importing("QUERY_TABLE", TYPE_CHAR, 30).importing("ROWCOUNT", TYPE_INT, 10)
				.importing("ROWSKIPS", TYPE_INT, 10).tables("OPTIONS", "RFC_DB_OPT").tables("FIELDS", "RFC_DB_FLD")
				.tables("DATA", "TAB512").handler(f -> readTable(f, false));
		sap.function("/CMT/TLND_TABLE").importing("IV_QUERY_TABLE", TYPE_CHAR, 30)
				.importing("IV_WHERE_CLAUSE", TYPE_STRING, 0).importing("IV_ROWCOUNT", TYPE_INT, 10)
				.importing("IV_ROWSKIPS", TYPE_INT, 10).importing("IV_MAX_STRING_LENGTH", TYPE_INT, 10)
				.parameter('I', "IT_FIELDS", TYPE_TABLE, 0, "RFC_DB_FLD")
				.parameter('E', "ET_FIELDS", TYPE_TABLE, 0, "RFC_DB_FLD")
				.parameter('E', "ET_DATA", TYPE_TABLE, 0, "TAB512").handler(f -> readTable(f, true));
		sap.function("DDIF_FIELDINFO_GET").importing("TABNAME", TYPE_CHAR, 30).importing("LANGU", TYPE_CHAR, 2)
				.exporting("DDOBJTYPE", TYPE_CHAR, 8).tables("DFIES_TAB", "DFIES").handler(TableSapSide::fieldInfo);
		sap.function("/CMT/TLND_TABLE_JOIN_BATCH").parameter('I', "IT_FIELDS", TYPE_TABLE, 0, "JOIN_FLD")
				.importing("IV_FROM_STATEMENT", TYPE_STRING, 0).importing("IV_WHERE_CLAUSE", TYPE_STRING, 0)
				.importing("IV_FETCHSIZE", TYPE_INT, 10).importing("IV_PATH", TYPE_STRING, 0)
				.importing("IV_FILE", TYPE_STRING, 0).importing("IV_PREFIX", TYPE_CHAR, 15)
				.exporting("EV_JOBNAME", TYPE_CHAR, 32).exporting("EV_JOBCOUNT", TYPE_CHAR, 8)
				.exporting("EV_PATH", TYPE_STRING, 0).exporting("EV_FILENAME_HEAD", TYPE_STRING, 0)
				.parameter('E', "ET_FIELDS", TYPE_TABLE, 0, "JOIN_FLD")
				.parameter('E', "ET_RETURN", TYPE_TABLE, 0, "BAPIRET2").handler(f -> joinBatch(f, ftpRoot));
	}

	private static void readTable(JCoFunction f, boolean custom) throws JCoException {
		JCoParameterList in = f.getImportParameterList();
		String name = in.getString(custom ? "IV_QUERY_TABLE" : "QUERY_TABLE");
		Tab tab = TABLES.get(name);
		// ZDUMP is checked before the table lookup, so it gives a system failure even though no
		// such table exists.
		if (name.equals("ZDUMP")) {
			throw new JCoException(JCoException.JCO_ERROR_SYSTEM_FAILURE, "Runtime error while reading " + name);
		}
		if (tab == null) {
			throw SAPSystem.abapException("TABLE_NOT_AVAILABLE", "Table " + name + " is not available");
		}
		if (name.equals("ZSECRET")) {
			throw SAPSystem.abapException("NOT_AUTHORIZED", "No authorization for table " + name);
		}
		JCoTable fields = custom ? in.getTable("IT_FIELDS") : f.getTableParameterList().getTable("FIELDS");
		List<String[]> cols = new ArrayList<>();
		for (int i = 0; i < fields.getNumRows(); i++) {
			fields.setRow(i);
			int index = tab.index(fields.getString("FIELDNAME"));
			// Any requested name the table lacks aborts the call with FIELD_NOT_VALID.
			if (index < 0) {
				throw SAPSystem.abapException("FIELD_NOT_VALID", "Field " + fields.getString("FIELDNAME") + " unknown");
			}
			cols.add(tab.cols[index]);
		}
		// No requested fields means all columns in table order.
		if (cols.isEmpty()) {
			cols.addAll(Arrays.asList(tab.cols));
		}
		// Only the standard reader limits the total width to its 512-character data line, so
		// ZLONG's 10 + 510 = 520 fails.
		if (!custom && cols.stream().mapToInt(c -> Integer.parseInt(c[2])).sum() > 512) {
			throw SAPSystem.abapException("DATA_BUFFER_EXCEEDED", "Selected fields do not fit into 512 characters");
		}
		String where = custom ? in.getString("IV_WHERE_CLAUSE") : null;
		if (!custom) {
			StringJoiner joiner = new StringJoiner(" ");
			JCoTable options = f.getTableParameterList().getTable("OPTIONS");
			for (int i = 0; i < options.getNumRows(); i++) {
				options.setRow(i);
				// Each OPTIONS line may hold at most 72 characters; the lines are joined with
				// blanks into one condition, so a condition can be split between tokens.
				if (options.getString("TEXT").length() > 72) {
					throw SAPSystem.abapMessage("SAPSQL", 'E', "341", "The WHERE condition line is too long");
				}
				joiner.add(options.getString("TEXT"));
			}
			where = joiner.toString();
		}
		List<String> lines = new ArrayList<>();
		for (String[] row : tab.rows) {
			// Rows are matched by bare column names; a bad condition raises OPTION_NOT_VALID.
			if (matches(where, tab.map(row, null))) {
				StringBuilder line = new StringBuilder();
				// Each selected value is left-aligned in its column length; a longer value is not
				// cut.
				cols.forEach(c -> line.append(pad(row[tab.index(c[0])], c[2])));
				lines.add(line.toString());
			}
		}
		// The skip is clamped to the number of lines, and a count of 0 or less means no limit. Of
		// five lines, skip 2 with count 2 returns the third and fourth, and skip 9 returns none.
		int skip = Math.min(in.getInt(custom ? "IV_ROWSKIPS" : "ROWSKIPS"), lines.size());
		int count = in.getInt(custom ? "IV_ROWCOUNT" : "ROWCOUNT");
		lines = lines.subList(skip, count > 0 ? Math.min(skip + count, lines.size()) : lines.size());
		// The standard reader rewrites its own FIELDS input table, so the table is cleared before
		// the result fields go in.
		JCoTable outFields = custom ? f.getExportParameterList().getTable("ET_FIELDS") : fields;
		outFields.clear();
		int offset = 0;
		for (String[] c : cols) {
			outFields.appendRow();
			outFields.setValue("FIELDNAME", c[0]);
			// Offsets accumulate column lengths, so ZORD's ORDNR, MATNR, QTY and NOTE start at 0,
			// 10, 20 and 25.
			outFields.setValue("OFFSET", offset);
			outFields.setValue("LENGTH", c[2]);
			outFields.setValue("TYPE", c[1]);
			outFields.setValue("FIELDTEXT", c[5]);
			offset += Integer.parseInt(c[2]);
		}
		JCoTable data = custom ? f.getExportParameterList().getTable("ET_DATA") : f.getTableParameterList().getTable("DATA");
		for (String line : lines) {
			data.appendRow();
			data.setValue("WA", line);
		}
	}

	private static void fieldInfo(JCoFunction f) throws JCoException {
		String name = f.getImportParameterList().getString("TABNAME");
		Tab tab = TABLES.get(name);
		if (tab == null) {
			throw SAPSystem.abapException("NOT_FOUND", "Table " + name + " not found");
		}
		JCoTable dfies = f.getTableParameterList().getTable("DFIES_TAB");
		for (String[] c : tab.cols) {
			dfies.appendRow();
			dfies.setValue("FIELDNAME", c[0]);
			dfies.setValue("FIELDTEXT", c[5]);
			// The long screen text is the field text in upper case, and the output length equals
			// the length.
			dfies.setValue("SCRTEXT_L", c[5].toUpperCase());
			dfies.setValue("KEYFLAG", c[4].equals("X") ? "X" : "");
			dfies.setValue("LENG", Integer.parseInt(c[2]));
			dfies.setValue("OUTPUTLEN", Integer.parseInt(c[2]));
			dfies.setValue("INTTYPE", c[1]);
			dfies.setValue("DECIMALS", Integer.parseInt(c[3]));
			// A DD08L row for this table and field sets the check table, e.g. ZORD MATNR gets
			// ZMAT; fields without a row leave it empty.
			for (String[] relation : TABLES.get("DD08L").rows) {
				if (relation[0].equals(name) && relation[1].equals(c[0])) {
					dfies.setValue("CHECKTABLE", relation[2]);
				}
			}
		}
		f.getExportParameterList().setValue("DDOBJTYPE", "TRANSP");
	}

	private static void joinBatch(JCoFunction f, Path ftpRoot) throws JCoException {
		JCoParameterList in = f.getImportParameterList();
		JCoParameterList out = f.getExportParameterList();
		Map<String, Tab> aliases = new HashMap<>();
		List<Map<String, String>> rows;
		List<String[]> cols = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		List<Boolean> replace = new ArrayList<>();
		JCoTable fields = in.getTable("IT_FIELDS");
		JCoTable etFields = out.getTable("ET_FIELDS");
		try {
			// from() and the field loop both report an unknown table or field with
			// IllegalArgumentException. It becomes an error row in ET_RETURN, and the call returns
			// before any file is written.
			rows = from(in.getString("IV_FROM_STATEMENT"), aliases);
			for (int i = 0; i < fields.getNumRows(); i++) {
				fields.setRow(i);
				// TABLENAME may be an alias or a table name, since aliases holds both.
				Tab tab = aliases.get(fields.getString("TABLENAME"));
				int index = tab == null ? -1 : tab.index(fields.getString("FIELDNAME"));
				if (index < 0) {
					throw new IllegalArgumentException("Field " + fields.getString("FIELDNAME") + " unknown");
				}
				cols.add(tab.cols[index]);
				// The key takes the form the joined rows use, alias~FIELD or TABLE~FIELD.
				keys.add(fields.getString("TABLENAME") + "~" + fields.getString("FIELDNAME"));
				replace.add("X".equals(fields.getString("REPLACE_CNTRL")));
				etFields.appendRow();
				// ET_FIELDS reports only type and length, both from the dictionary and not from
				// the request.
				etFields.setValue("TYPE", tab.cols[index][1]);
				etFields.setValue("LENGTH", tab.cols[index][2]);
			}
		} catch (IllegalArgumentException e) {
			JCoTable ret = out.getTable("ET_RETURN");
			ret.appendRow();
			ret.setValue("TYPE", "E");
			ret.setValue("MESSAGE", e.getMessage());
			return;
		}
		String path = in.getString("IV_PATH");
		String head;
		// With a path, the head is IV_FILE plus a timestamp, and EV_PATH and EV_FILENAME_HEAD are
		// not set. Without one, the files go to /tlnd/ under the head PREFIX_JOB, or TLND_JOB for
		// an empty prefix, and both values are returned.
		if (!path.isEmpty()) {
			head = in.getString("IV_FILE") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		} else {
			path = "/tlnd/";
			head = (in.getString("IV_PREFIX").isEmpty() ? "TLND" : in.getString("IV_PREFIX")) + "_JOB";
			out.setValue("EV_PATH", path);
			out.setValue("EV_FILENAME_HEAD", head);
		}
		// The job name equals the file head.
		out.setValue("EV_JOBNAME", head);
		out.setValue("EV_JOBCOUNT", "00000001");
		// The path's leading slash is dropped so it resolves below ftpRoot: /out becomes
		// ftpRoot/out.
		Path dir = ftpRoot.resolve(path.substring(1));
		// The start marker is written before the rows are evaluated, so a failing condition leaves
		// it next to the error file.
		write(dir, head + "_start.stt", "");
		List<String> lines = new ArrayList<>();
		try {
			for (Map<String, String> row : rows) {
				// The WHERE clause is evaluated per joined row. An invalid one fails at the first
				// row evaluated, leaving an error file whose text starts with Background job
				// failed: and no data files.
				if (Where.matches(in.getString("IV_WHERE_CLAUSE"), row)) {
					StringBuilder line = new StringBuilder();
					for (int i = 0; i < cols.size(); i++) {
						String value = row.get(keys.get(i));
						// With REPLACE_CNTRL X every control character becomes a blank, so the tab
						// in O1's note is written as a blank.
						line.append(pad(replace.get(i) ? value.replaceAll("\\p{Cntrl}", " ") : value, cols.get(i)[2]));
					}
					lines.add(line.toString());
				}
			}
		} catch (IllegalArgumentException e) {
			write(dir, head + "_error.err", "Background job failed: " + e.getMessage());
			return;
		}
		int size = in.getInt("IV_FETCHSIZE");
		// Lines are split into files of IV_FETCHSIZE lines, each .dat followed by its .end: three
		// lines at size 2 give _0001.dat with two lines and _0002.dat with one. Lines inside a
		// file are joined with \n, without a final newline.
		for (int n = 0; n * size < lines.size(); n++) {
			write(dir, String.format("%s_%04d.dat", head, n + 1),
					String.join("\n", lines.subList(n * size, Math.min((n + 1) * size, lines.size()))));
			write(dir, String.format("%s_%04d.end", head, n + 1), "");
		}
		// The end marker is written last, after all data files.
		write(dir, head + "_end.end", "");
	}

	/** the rows of "T [AS] A [INNER JOIN T2 [AS] B ON condition]...", keyed "alias~FIELD" and "TABLE~FIELD" */
	private static List<Map<String, String>> from(String from, Map<String, Tab> aliases) {
		// Starts from a single empty row so the first table's rows pass straight through. Each
		// further table pairs every row so far with each of its own rows and keeps the pairs whose
		// ON condition holds.
		List<Map<String, String>> result = List.of(new HashMap<>());
		for (String part : from.trim().split("(?i)\\s+inner\\s+join\\s+")) {
			// Captures the table name, an optional alias after an optional AS (a word other than
			// ON) and an optional ON condition; ZORD AS O gives table ZORD and alias O.
			Matcher m = Pattern.compile("(?i)(\\S+)(?:\\s+as)?(?:\\s+(?!on\\s)(\\S+))?(?:\\s+on\\s+(.+))?").matcher(part);
			Tab tab = m.matches() ? TABLES.get(m.group(1)) : null;
			if (tab == null) {
				throw new IllegalArgumentException("Table " + part + " unknown");
			}
			// Without an alias the table name serves as alias; both names are registered so fields
			// can be requested by either.
			String alias = m.group(2) != null ? m.group(2) : tab.name;
			aliases.put(alias, tab);
			aliases.put(tab.name, tab);
			List<Map<String, String>> next = new ArrayList<>();
			for (Map<String, String> left : result) {
				for (String[] row : tab.rows) {
					Map<String, String> joined = new HashMap<>(left);
					joined.putAll(tab.map(row, alias));
					// The ON condition sees every column joined so far under both key forms, so
					// O~MATNR = M~MATNR compares the two tables.
					if (m.group(3) == null || Where.matches(m.group(3), joined)) {
						next.add(joined);
					}
				}
			}
			result = next;
		}
		return result;
	}

	/**
	 * Turns parser errors into the OPTION_NOT_VALID exception for the readers.
	 */
	private static boolean matches(String where, Map<String, String> row) throws JCoException {
		try {
			return Where.matches(where, row);
		} catch (IllegalArgumentException e) {
			throw SAPSystem.abapException("OPTION_NOT_VALID", e.getMessage());
		}
	}

	private static String pad(String value, String length) {
		// Left-aligns the value to a length given as text; longer values are kept whole.
		return String.format("%-" + length + "s", value);
	}

	private static void write(Path dir, String file, String content) {
		try {
			// Directories are created on every write, so files can go to a path that does not
			// exist yet.
			Files.createDirectories(dir);
			Files.writeString(dir.resolve(file), content);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Evaluates an Open SQL WHERE condition over a row (column to text): comparisons, LIKE, AND, OR,
	 * NOT and parentheses; a column may stand on the right side. Bad syntax or an unknown column
	 * throws IllegalArgumentException.
	 */
	static final class Where {
		/**
		 * Tokens are quoted literals (with '' for a quote), two-character operators, single
		 * operators and parentheses, or runs of other non-blank characters such as O~QTY or 12.50.
		 */
		private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|<=|>=|[=<>()]|[^\\s=<>()']+)");
		private final List<String> tokens = new ArrayList<>();
		private final Map<String, String> row;
		private int pos;

		private Where(String condition, Map<String, String> row) {
			Matcher m = TOKEN.matcher(condition);
			int end = 0;
			// Tokens must follow one another with only blanks between; the loop stops where no
			// token starts, and any non-blank rest is a syntax error.
			while (m.find() && m.start() == end) {
				tokens.add(m.group(1));
				end = m.end();
			}
			if (!condition.substring(end).isBlank()) {
				throw new IllegalArgumentException("Syntax error at: " + condition.substring(end));
			}
			this.row = row;
		}

		static boolean matches(String condition, Map<String, String> row) {
			// A null, empty or blank condition selects every row.
			if (condition == null || condition.isBlank()) {
				return true;
			}
			Where where = new Where(condition, row);
			boolean result = where.or();
			// Tokens left after a complete expression, such as a stray ), are a syntax error.
			if (where.pos < where.tokens.size()) {
				throw new IllegalArgumentException("Syntax error at: " + where.tokens.get(where.pos));
			}
			return result;
		}

		private boolean or() {
			boolean result = and();
			// OR binds more weakly than AND, so a OR b AND c means a OR (b AND c).
			while (is("OR")) {
				// and() is called before |= combines the results, so the right side is always
				// parsed and its tokens consumed even when the result is already true; &= in and()
				// works the same way.
				result |= and();
			}
			return result;
		}

		private boolean and() {
			boolean result = not();
			while (is("AND")) {
				result &= not();
			}
			return result;
		}

		private boolean not() {
			// NOT applies to the following NOT term, parenthesised group or comparison.
			if (is("NOT")) {
				return !not();
			}
			if (is("(")) {
				boolean result = or();
				if (!is(")")) {
					throw new IllegalArgumentException("Missing )");
				}
				return result;
			}
			// A comparison is operand, operator, operand; an operator preceded by NOT, as in NOT
			// LIKE, is negated.
			String value = operand(next());
			String op = next().toUpperCase();
			boolean negate = op.equals("NOT");
			if (negate) {
				op = next().toUpperCase();
			}
			String other = operand(next());
			int cmp = compare(value, other);
			boolean result = switch (op) {
			// In LIKE, % matches any run of characters and _ exactly one, and everything else is
			// literal: 'Scr%' matches Screw.
			case "LIKE" -> value.matches(("\\Q" + other + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
			case "=" -> cmp == 0;
			case "<>" -> cmp != 0;
			case "<" -> cmp < 0;
			case ">" -> cmp > 0;
			case "<=" -> cmp <= 0;
			case ">=" -> cmp >= 0;
			default -> throw new IllegalArgumentException("Unknown operator " + op);
			};
			// Comparing with negate flips the result only for a negated operator.
			return result != negate;
		}

		/** a literal's text or a column's value */
		private String operand(String token) {
			if (token.startsWith("'")) {
				// A literal loses its quotes, and '' inside it becomes one quote.
				return token.substring(1, token.length() - 1).replace("''", "'");
			}
			if (row.containsKey(token)) {
				// Column values are trimmed, so padded values compare by their content.
				return row.get(token).trim();
			}
			// A bare number stands for itself; a token that is none of these fails as an unknown
			// column.
			if (token.matches("-?\\d+(\\.\\d+)?")) {
				return token;
			}
			throw new IllegalArgumentException("Unknown column " + token);
		}

		/** numbers by value (a trailing minus is a sign), other text as text */
		private static int compare(String a, String b) {
			try {
				// When both sides parse as numbers they compare by value, so 00002 > 1 holds and
				// 3.00- counts as -3.00. When either side fails to parse, for instance an empty
				// value, the texts are compared instead.
				return number(a).compareTo(number(b));
			} catch (NumberFormatException e) {
				return a.compareTo(b);
			}
		}

		private static BigDecimal number(String s) {
			return new BigDecimal(s.endsWith("-") ? "-" + s.substring(0, s.length() - 1) : s);
		}

		private boolean is(String token) {
			// Keywords match regardless of case, so and, Or and not all work; the token is
			// consumed only on a match.
			if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
				pos++;
				return true;
			}
			return false;
		}

		private String next() {
			// Running out of tokens inside a comparison, as in QTY >, is a syntax error.
			if (pos >= tokens.size()) {
				throw new IllegalArgumentException("Unexpected end of condition");
			}
			return tokens.get(pos++);
		}
	}
}
