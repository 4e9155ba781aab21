/*
 * Simulates SAP BW on an in-process SAPSystem. The constructor fills the row stores and registers
 * line types for tables filled by index, then defineMetadata and defineData attach handlers to the
 * function modules. Handlers read and change the shared stores dso, cube and tables, and append
 * what they received to calls and packages so it can be inspected. InfoProvider reads run through
 * records(), which filters, projects and sums, and through layout(), which describes the returned
 * columns; the paged read keeps its remaining records in the SAPSystem session under the provider
 * name, so a later call continues where the last one stopped. The batch read writes files under
 * ftpRoot, which must be set before that read is called.
 */
package org.talend.sap.test.bw;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import sapsim.RecordMeta;
import sapsim.SAPSystem;

/**
 * Plays SAP BW for the BW tests: defines the BW function modules on an in-process SAP system and computes their
 * answers from the call's inputs and the test data held here (InfoObjects, DSO, InfoCube, DataSources, DDIC tables
 * and their rows). Stores are plain rows of InfoObject (or column) name to text.
 */
final class BWSapSide {

	/** InfoObjects: type, DDIC field name, data type, length, output length, decimals, description */
	static final Map<String, String[]> IOBJ = new LinkedHashMap<>();
	static {
		// After the copy below, each value array holds by index 0 type, 1 DDIC field name, 2 data
		// type, 3 length, 4 output length, 5 decimals, 6 description; index 4 is the field width
		// used by records(), layout() and the upsert.
		for (String[] i : new String[][] { { "0MATERIAL", "CHA", "MATERIAL", "CHAR", "18", "18", "0", "Material" },
				{ "0PLANT", "CHA", "PLANT", "CHAR", "4", "4", "0", "Plant" },
				{ "0MATL_GROUP", "CHA", "MATL_GROUP", "CHAR", "9", "9", "0", "Material group" },
				{ "/BIC/ZCOLOR", "CHA", "/BIC/ZCOLOR", "CHAR", "10", "10", "0", "Color" },
				{ "0CALDAY", "TIM", "CALDAY", "DATS", "8", "8", "0", "Calendar day" },
				{ "0AMOUNT", "KYF", "AMOUNT", "CURR", "17", "20", "2", "Amount" },
				{ "0RATIO_10", "KYF", "RATIO_10", "FLTP", "16", "22", "0", "Ratio" },
				{ "0REQUID", "DPA", "REQUID", "NUMC", "10", "10", "0", "Request" },
				{ "0LANGU", "CHA", "LANGU", "LANG", "1", "1", "0", "Language" },
				{ "0TXTMD", "CHA", "TXTMD", "CHAR", "40", "40", "0", "Medium text" } }) {
			IOBJ.put(i[0], Arrays.copyOfRange(i, 1, i.length));
		}
	}

	/** DSOs: name, description, info area; the InfoObjects of ZSALES by position, its key */
	static final String[][] DSOS = { { "ZSALES", "Sales items", "SD", "X" }, { "ZORDERS", "Sales orders", "SD", "X" } };
	/**
	 * The index of an InfoObject here plus one is the POSIT sent by BAPI_ODSO_GETDETAIL, and this
	 * order is the record layout that the upsert reads.
	 */
	static final List<String> DSO_FIELDS = List.of("0MATERIAL", "/BIC/ZCOLOR", "0CALDAY", "0AMOUNT", "0RATIO_10");
	/**
	 * The upsert looks for an existing DSO row by these three values.
	 */
	static final List<String> DSO_KEY = List.of("0MATERIAL", "/BIC/ZCOLOR", "0CALDAY");
	/** the InfoCube ZCUBE: InfoObject and navigation attribute flag */
	static final String[][] CUBE_FIELDS = { { "0MATERIAL", "" }, { "0MATL_GROUP", "X" }, { "0CALDAY", "" },
			{ "0AMOUNT", "" }, { "0REQUID", "" } };
	/** DataSources: name, description, source system, type; the fields of 2LIS_11_VAHDR */
	static final String[][] DATASOURCES = { { "2LIS_11_VAHDR", "Sales document header", "ECCCLNT800", "D" },
			{ "0MATERIAL_ATTR", "Material attributes", "ECCCLNT800", "M" },
			{ "0MATERIAL_TEXT", "Material texts", "CRMCLNT100", "T" } };
	/**
	 * Each row: field name, data type, length, decimals, description.
	 */
	static final String[][] DS_FIELDS = { { "VBELN", "CHAR", "10", "0", "Sales document" },
			{ "ERDAT", "DATS", "8", "0", "Created on" }, { "NETWR", "CURR", "15", "2", "Net value" } };
	/** DDIC tables: field name, ABAP type, length, decimals, key flag */
	static final Map<String, String[][]> DDIC = Map.of(
			"/BI0/PMATERIAL", new String[][] { { "PLANT", "C", "4", "0", "X" }, { "MATERIAL", "C", "18", "0", "X" },
					{ "OBJVERS", "C", "1", "0", "X" }, { "CHANGED", "C", "1", "0", "" },
					{ "MATL_GROUP", "C", "9", "0", "" }, { "/BIC/ZCOLOR", "C", "10", "0", "" } },
			"/BI0/TMATERIAL", new String[][] { { "PLANT", "C", "4", "0", "X" }, { "MATERIAL", "C", "18", "0", "X" },
					{ "LANGU", "C", "1", "0", "X" }, { "TXTMD", "C", "40", "0", "" } },
			"/BI0/HMATERIAL", new String[][] { { "HIEID", "C", "25", "0", "X" }, { "OBJVERS", "C", "1", "0", "X" },
					{ "NODEID", "N", "8", "0", "X" }, { "NODENAME", "C", "32", "0", "" } },
			"RSHIEDIR", new String[][] { { "HIEID", "C", "25", "0", "X" }, { "OBJVERS", "C", "1", "0", "X" },
					{ "IOBJNM", "C", "30", "0", "" }, { "HIENM", "C", "30", "0", "" }, { "VERSION", "C", "3", "0", "" },
					{ "DATETO", "D", "8", "0", "" }, { "DATEFROM", "D", "8", "0", "" } });

	final SAPSystem sap;
	/** rows of the DSO, the InfoCube and the DDIC tables */
	final List<Map<String, String>> dso = new ArrayList<>();
	/**
	 * Cube rows carry only 0MATERIAL, 0CALDAY and 0AMOUNT.
	 */
	final List<Map<String, String>> cube = new ArrayList<>();
	/**
	 * Keyed by DDIC table name; RFC_READ_TABLE reads these rows, and the master data updates add
	 * to them or change them.
	 */
	final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
	/** what the SAP side received: DataSource packages (number, last flag, records), commits, activations */
	final List<Object[]> packages = new ArrayList<>();
	final List<String> calls = new ArrayList<>();
	/** the folder served by FTP, where the batch read writes its files */
	File ftpRoot;

	BWSapSide(String host, String release) {
		sap = new SAPSystem(host).partner(host, release);
		// Each row: material, color, day, amount, ratio; "20.00-" is a negative amount in
		// trailing-sign form, read by number(). The same rows fill the cube with columns 0, 2 and
		// 3.
		for (String[] r : new String[][] { { "M1", "RED", "20240101", "100.50", "" },
				{ "M1", "BLUE", "20240102", "20.00-", "" }, { "M2", "RED", "20240101", "7.25", "" },
				{ "M3", "GREEN", "20240103", "300.00", "" }, { "M2", "RED", "20240102", "1.00", "" } }) {
			dso.add(row(DSO_FIELDS, r));
			cube.add(row(List.of("0MATERIAL", "0CALDAY", "0AMOUNT"), r[0], r[2], r[3]));
		}
		// The M9 row has OBJVERS M, which updateMasterData skips when it matches rows.
		tables.put("/BI0/PMATERIAL", rows(DDIC.get("/BI0/PMATERIAL"), new String[][] { { "P1", "M1", "A", "", "G1", "RED" },
				{ "P1", "M2", "A", "", "G2", "BLUE" }, { "P1", "M9", "M", "", "G9", "GREY" } }));
		tables.put("/BI0/TMATERIAL", rows(DDIC.get("/BI0/TMATERIAL"), new String[][] { { "P1", "M1", "E", "Bolt" },
				{ "P1", "M1", "D", "Schraube" }, { "P1", "M2", "E", "Nut" } }));
		tables.put("/BI0/HMATERIAL", rows(DDIC.get("/BI0/HMATERIAL"), new String[][] { { "H1", "A", "1", "ROOT" },
				{ "H1", "A", "2", "M1" }, { "H2", "A", "1", "TOP" } }));
		tables.put("RSHIEDIR", rows(DDIC.get("RSHIEDIR"), new String[][] {
				{ "H1", "A", "0MATERIAL", "PRODUCTS", "001", "99991231", "20000101" },
				{ "H2", "A", "0MATERIAL", "GROUPS", "", "20301231", "20240101" },
				{ "H3", "A", "0CUSTOMER", "REGIONS", "", "99991231", "20000101" } }));
		// line types of the tables filled by index: CHAR fields of the given lengths (RECORD an INT)
		for (String type : new String[] { "IT_SFC CHANM 30", "IT_SFK KYFNM 30", "I_T_ATTRIBUTES ATTRINM 30",
				"IT_RANGE CHANM 30 SIGN 1 COMPOP 2 LOW 60 HIGH 60", "ET_RFCDATA FLAG 1 LINE 25", "IT_DATA FLAG 1 LINE 255",
				"I_T_DATA RECORD 10 IOBJNM 30 VALUE 250", "TAB512 WA 512", "CHARSTRING LINE 1000", "RFC_DB_OPT TEXT 72" }) {
			// After the line type's name, tokens come in pairs of field name and length, e.g.
			// "RFC_DB_OPT TEXT 72" gives one CHAR field TEXT of length 72.
			String[] t = type.split(" ");
			RecordMeta meta = sap.recordType(t[0]);
			for (int i = 1; i < t.length; i += 2) {
				meta.field(t[i], t[i].equals("RECORD") ? JCoMetaData.TYPE_INT : JCoMetaData.TYPE_CHAR,
						Integer.parseInt(t[i + 1]));
			}
		}
		defineMetadata();
		defineData();
	}

	/**
	 * Pairs names with values by index; extra values are ignored, and too few values throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static Map<String, String> row(List<String> names, String... values) {
		Map<String, String> row = new LinkedHashMap<>();
		for (int i = 0; i < names.size(); i++) {
			row.put(names.get(i), values[i]);
		}
		return row;
	}

	/**
	 * Column names come from the first entry of each DDIC field definition; the list is mutable
	 * because updateMasterData appends rows to it.
	 */
	static List<Map<String, String>> rows(String[][] fields, String[][] values) {
		List<String> names = Arrays.stream(fields).map(f -> f[0]).collect(Collectors.toList());
		return Arrays.stream(values).map(v -> row(names, v)).collect(Collectors.toCollection(ArrayList::new));
	}

	/** SAP's CP pattern: '*' any text, '+' one character */
	static boolean cp(String value, String pattern) {
		// Splitting on "" yields single characters, and each becomes .*, . or a quoted literal;
		// e.g. "ZS+LES" becomes Z, S, any character, L, E, S and so matches ZSALES. An empty
		// pattern matches only an empty value.
		String regex = Arrays.stream(pattern.split("", -1)).map(c -> c.equals("*") ? ".*" : c.equals("+") ? "."
				: Pattern.quote(c)).collect(Collectors.joining());
		// String.matches needs the whole value to match, so Z* matches ZCUBE but not AZCUBE.
		return value.matches(regex);
	}

	/** whether a value matches every CP row of a selection table (an empty table matches all) */
	static boolean selected(JCoTable selection, String field, String value) {
		// Rows are combined with AND, so one failing row rejects the value.
		for (int i = 0; i < selection.getNumRows(); i++) {
			selection.setRow(i);
			if (!cp(value, selection.getString(field))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A blank TYPE in RETURN marks success.
	 */
	static void ok(JCoFunction f) {
		f.getExportParameterList().getStructure("RETURN").setValue("TYPE", "");
	}

	/**
	 * Message type E with number 001 marks the call as failed.
	 */
	static void error(JCoStructure ret, String message) {
		ret.setValue("TYPE", "E");
		ret.setValue("NUMBER", "001");
		ret.setValue("MESSAGE", message);
	}

	/** a list BAPI: the objects (one value per output field) of the type asked for matching every CP selection */
	private void list(String name, String out, String typeImport, String fields, String selections, String[][] objects) {
		// Selections are "TABLE.FIELD" pairs, and the i-th one is applied to the i-th value of an
		// object; output fields are filled the same way by index, and the optional type import is
		// compared with the object's third value. For DataSources no type import is given, so the
		// fourth selection, SELDATATYPE.TYPELOW, filters on the type column instead.
		sap.function(name).handler(f -> {
			JCoParameterList t = f.getTableParameterList();
			String type = typeImport == null ? "" : f.getImportParameterList().getString(typeImport);
			String[] selection = selections.split(" "), field = fields.split(" ");
			for (String[] o : objects) {
				// A blank or absent type import lets every object through the type check.
				boolean match = type.isEmpty() || type.equals(o[2]);
				for (int i = 0; i < selection.length; i++) {
					String[] s = selection[i].split("\\.");
					// &= keeps the loop going, but one failing selection leaves match false.
					match &= selected(t.getTable(s[0]), s[1], o[i]);
				}
				if (match) {
					t.getTable(out).appendRow();
					for (int i = 0; i < field.length; i++) {
						t.getTable(out).setValue(field[i], o[i]);
					}
				}
			}
		});
	}

	private void defineMetadata() {
		list("BAPI_DSOURCE_GETLIST", "DATASOURCELIST", null, "DATASOURCE TEXTLONG SOURCESYSTEM TYPE",
				"SELDATASOURCE.DATASOURCELOW SELTEXTLONG.TEXTLONGLOW SELSOURCESYSTEM.SOURCESYSTEMLOW SELDATATYPE.TYPELOW",
				DATASOURCES);
		list("BAPI_ODSO_GETLIST", "ODSOBJECTLIST", null, "ODSOBJECT TEXTLONG INFOAREA ACTIVFL",
				"SELODSOBJECT.ODSOBJECTLOW SELTEXTLONG.TEXTLONGLOW", DSOS);
		// Objects are built as name, description, type and active flag, so that the third value is
		// the type compared with the TYPE import.
		list("BAPI_IOBJ_GETLIST", "INFOOBJECTLIST", "TYPE", "INFOOBJECT TEXTLONG IOBJTP ACTIVFL",
				"SELINFOOBJECT.INFOOBJECTLOW SELTEXTLONG.TEXTLONGLOW", IOBJ.entrySet().stream().map(e -> new String[] {
						e.getKey(), e.getValue()[6], e.getValue()[0], "X" }).toArray(String[][]::new));
		list("BAPI_CUBE_GETLIST", "INFOCUBELIST", "CUBETYPE", "INFOCUBE TEXTLONG CUBETYPE INFOAREA ACTIVFL",
				"SELINFOCUBE.INFOCUBELOW SELTEXTLONG.TEXTLONGLOW", new String[][] { { "ZCUBE", "Sales cube", "B", "SD", "X" },
						{ "ZREMOTE", "Remote sales", "R", "SD", "X" } });
		sap.function("BAPI_DSOURCE_GETDETAIL").handler(f -> {
			String name = f.getImportParameterList().getString("DATASOURCE");
			String system = f.getImportParameterList().getString("SOURCESYSTEM");
			// Name and source system must both match; otherwise RETURN carries an error and
			// nothing else is filled.
			String[] ds = Arrays.stream(DATASOURCES).filter(d -> d[0].equals(name) && d[2].equals(system)).findFirst()
					.orElse(null);
			if (ds == null) {
				error(f.getExportParameterList().getStructure("RETURN"), "DataSource " + name + " does not exist");
				return;
			}
			ok(f);
			JCoStructure header = f.getExportParameterList().getStructure("DSHEADERATTR");
			header.setValue("TEXTLONG", ds[1]);
			header.setValue("TYPE", ds[3]);
			header.setValue("TIMESTMP", "20240301120000");
			JCoTable fields = f.getTableParameterList().getTable("DATASOURCEFIELDS");
			// Only 2LIS_11_VAHDR has fields; the other DataSources return an empty field table.
			// OUTPUTLEN copies LENG.
			for (String[] field : ds[0].equals("2LIS_11_VAHDR") ? DS_FIELDS : new String[0][]) {
				fields.appendRow();
				fields.setValue("FIELDNM", field[0]);
				fields.setValue("DATATYPE", field[1]);
				fields.setValue("LENG", Integer.parseInt(field[2]));
				fields.setValue("DECIMALS", Integer.parseInt(field[3]));
				fields.setValue("OUTPUTLEN", Integer.parseInt(field[2]));
				fields.setValue("TEXTMEDIUM", field[4]);
			}
		});
		sap.function("BAPI_ODSO_GETDETAIL").handler(f -> {
			String name = f.getImportParameterList().getString("ODSOBJECT");
			if (!name.equals("ZSALES")) {
				error(f.getExportParameterList().getStructure("RETURN"), "DSO " + name + " does not exist");
				return;
			}
			ok(f);
			JCoStructure d = f.getExportParameterList().getStructure("DETAILS");
			d.setValue("TEXTLONG", "Sales items");
			d.setValue("INFOAREA", "SD");
			d.setValue("ACTIVFL", "X");
			d.setValue("KEY_NOT_UNIQUE", "");
			d.setValue("OWNER", "BWADMIN");
			d.setValue("TIMESTMP", "20240115103000");
			JCoTable objects = f.getTableParameterList().getTable("INFOOBJECTS");
			// Rows go out in reverse order with POSIT set to the index plus one, so a reader that
			// keeps arrival order gets the fields reversed; readsDetails expects position order.
			for (int i = DSO_FIELDS.size() - 1; i >= 0; i--) {
				objects.appendRow();
				objects.setValue("INFOOBJECT", DSO_FIELDS.get(i));
				objects.setValue("POSIT", i + 1);
			}
		});
		sap.function("BAPI_IOBJ_GETDETAIL").handler(f -> {
			String name = f.getImportParameterList().getString("INFOOBJECT");
			String[] i = IOBJ.get(name);
			if (i == null) {
				error(f.getExportParameterList().getStructure("RETURN"), "InfoObject " + name + " does not exist");
				return;
			}
			ok(f);
			JCoStructure d = f.getExportParameterList().getStructure("DETAILS");
			String[][] values = { { "INFOOBJECT", name }, { "IOBJTP", i[0] }, { "FIELDNM", i[1] }, { "DATATP", i[2] },
					{ "TEXTLONG", i[6] }, { "ACTIVFL", "X" }, { "OWNER", "BWADMIN" }, { "TIMESTMP", "20231231235959" } };
			for (String[] v : values) {
				d.setValue(v[0], v[1]);
			}
			d.setValue("LENG", Integer.parseInt(i[3]));
			d.setValue("OUTPUTLEN", Integer.parseInt(i[4]));
			d.setValue("DECIMALS", Integer.parseInt(i[5]));
			// Only 0MATERIAL gets attribute, text and hierarchy tables, attributes and a compound;
			// any other InfoObject has those flags blank.
			if (name.equals("0MATERIAL")) {
				for (String[] v : new String[][] { { "ATTRIBFL", "X" }, { "ATTRTAB", "/BI0/PMATERIAL" },
						{ "TXTTABFL", "X" }, { "TXTTAB", "/BI0/TMATERIAL" }, { "LANGUFL", "X" }, { "TXTMDFL", "X" },
						{ "HIETABFL", "X" }, { "HIETAB", "/BI0/HMATERIAL" } }) {
					d.setValue(v[0], v[1]);
				}
				JCoTable attributes = f.getTableParameterList().getTable("ATTRIBUTES");
				// Attributes are sent out of POSIT order, and 0OLD_GROUP is not active and is not
				// in IOBJ.
				for (String[] a : new String[][] { { "/BIC/ZCOLOR", "2", "X" }, { "0MATL_GROUP", "1", "X" },
						{ "0OLD_GROUP", "3", "" } }) {
					attributes.appendRow();
					attributes.setValue("ATTRINM", a[0]);
					attributes.setValue("POSIT", Integer.parseInt(a[1]));
					attributes.setValue("ACTIVFL", a[2]);
				}
				JCoTable compounds = f.getTableParameterList().getTable("COMPOUNDS");
				compounds.appendRow();
				compounds.setValue("IOBJCMP", "0PLANT");
				compounds.setValue("POSIT", 1);
				compounds.setValue("ACTIVFL", "X");
			}
		});
		sap.function("BAPI_CUBE_GETDETAIL").handler(f -> {
			// Any cube name is answered with ZCUBE's detail.
			ok(f);
			JCoStructure d = f.getExportParameterList().getStructure("DETAILS");
			d.setValue("TEXTLONG", "Sales cube");
			d.setValue("CUBETYPE", "B");
			d.setValue("ACTIVFL", "X");
			JCoTable objects = f.getTableParameterList().getTable("INFOOBJECTS");
			// 0MATL_GROUP is flagged as a navigation attribute and 0REQUID is a data packet
			// InfoObject; readsDetails expects neither among the cube fields.
			for (String[] c : CUBE_FIELDS) {
				objects.appendRow();
				objects.setValue("INFOOBJECT", c[0]);
				objects.setValue("ATRNAVFL", c[1]);
			}
		});
		sap.function("DDIF_FIELDINFO_GET").handler(f -> {
			// An unknown table raises the ABAP exception NOT_FOUND; the field text and the long
			// label both repeat the field name, and OUTPUTLEN copies LENG.
			String[][] fields = DDIC.get(f.getImportParameterList().getString("TABNAME"));
			if (fields == null) {
				throw SAPSystem.abapException("NOT_FOUND", "Table not found");
			}
			f.getExportParameterList().setValue("DDOBJTYPE", "TRANSP");
			JCoTable out = f.getTableParameterList().getTable("DFIES_TAB");
			for (String[] field : fields) {
				out.appendRow();
				String[][] values = { { "FIELDNAME", field[0] }, { "FIELDTEXT", field[0] }, { "SCRTEXT_L", field[0] },
						{ "INTTYPE", field[1] }, { "KEYFLAG", field[4] } };
				for (String[] v : values) {
					out.setValue(v[0], v[1]);
				}
				out.setValue("LENG", Integer.parseInt(field[2]));
				out.setValue("OUTPUTLEN", Integer.parseInt(field[2]));
				out.setValue("DECIMALS", Integer.parseInt(field[3]));
			}
		});
		// The tables() calls give OPTIONS and DATA their line types RFC_DB_OPT and TAB512.
		sap.function("RFC_READ_TABLE").tables("OPTIONS", "RFC_DB_OPT").tables("DATA", "TAB512").handler(f -> {
			String name = f.getImportParameterList().getString("QUERY_TABLE");
			List<Map<String, String>> rows = tables.get(name);
			if (rows == null) {
				throw SAPSystem.abapException("TABLE_NOT_AVAILABLE", name);
			}
			JCoTable fields = f.getTableParameterList().getTable("FIELDS");
			JCoTable options = f.getTableParameterList().getTable("OPTIONS");
			Predicate<Map<String, String>> where = r -> true;
			for (int i = 0; i < options.getNumRows(); i++) {
				options.setRow(i);
				// Each OPTIONS line is read as an equality with an optional leading AND: "AND
				// MATERIAL = 'M1'" gives field MATERIAL and value M1, and a doubled quote inside
				// the value becomes one quote. The conditions are joined with AND.
				String[] c = options.getString("TEXT").replaceFirst("(?i)^and ", "").split(" = ", 2);
				String value = c[1].trim().replaceAll("^'|'$", "").replace("''", "'");
				where = where.and(r -> value.equals(r.get(c[0].trim())));
			}
			List<String[]> layout = new ArrayList<>();
			for (int i = 0; i < fields.getNumRows(); i++) {
				fields.setRow(i);
				String field = fields.getString("FIELDNAME");
				// A requested field missing from the table's DDIC definition raises
				// FIELD_NOT_VALID; LENGTH is sent zero-padded to six digits, e.g. 18 becomes
				// "000018".
				String[] ddic = Arrays.stream(DDIC.get(name)).filter(d -> d[0].equals(field)).findFirst()
						.orElseThrow(() -> SAPSystem.abapException("FIELD_NOT_VALID", field));
				layout.add(ddic);
				fields.setValue("LENGTH", String.format("%06d", Integer.parseInt(ddic[2])));
				fields.setValue("TYPE", ddic[1]);
			}
			JCoTable data = f.getTableParameterList().getTable("DATA");
			for (Map<String, String> r : rows) {
				if (where.test(r)) {
					data.appendRow();
					// The line holds the requested fields in FIELDS order, each padded or cut to
					// its DDIC length, so PLANT and MATERIAL give a 22-character line. An empty
					// FIELDS table gives an empty line for every matching row.
					data.setValue("WA", layout.stream().map(l -> pad(r.get(l[0]), Integer.parseInt(l[2])))
							.collect(Collectors.joining()));
				}
			}
		});
	}

	/**
	 * A null value is treated as empty; e.g. pad("M1", 4) is "M1  " and pad("MATERIAL", 3) is
	 * "MAT".
	 */
	static String pad(String value, int length) {
		String v = value == null ? "" : value;
		return v.length() >= length ? v.substring(0, length) : v + " ".repeat(length - v.length());
	}

	/** the table of a Z function: import/export table from 7.4 on, table parameter before */
	static JCoTable table(JCoFunction f, boolean in, String name) {
		// A function name containing 74 takes its tables as import or export parameters, chosen by
		// in; any other name uses the table parameter list.
		return !f.getName().contains("74") ? f.getTableParameterList().getTable(name)
				: in ? f.getImportParameterList().getTable(name) : f.getExportParameterList().getTable(name);
	}

	static List<String> column(JCoTable table) {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			// Reads the first field of each row, whatever its name.
			values.add(table.getString(0));
		}
		return values;
	}

	static BigDecimal number(String text) {
		// A trailing minus marks a negative value, e.g. "20.00-" gives -20.00.
		return text.endsWith("-") ? new BigDecimal(text.substring(0, text.length() - 1)).negate() : new BigDecimal(text);
	}

	/** the rows of an InfoProvider read: filtered by IT_RANGE, projected, key figures summed per characteristics */
	List<String> records(JCoFunction f, List<String> chars, List<String> figures) {
		// Any provider other than ZCUBE reads the DSO rows.
		List<Map<String, String>> rows = f.getImportParameterList().getString("IV_INFOPROV").equals("ZCUBE") ? cube : dso;
		Map<String, List<Predicate<String>>> ranges = new LinkedHashMap<>();
		JCoTable range = table(f, true, "IT_RANGE");
		for (int i = 0; i < range.getNumRows(); i++) {
			range.setRow(i);
			String low = range.getString("LOW"), high = range.getString("HIGH"), op = range.getString("COMPOP");
			// BT compares strings between LOW and HIGH inclusive, CP uses the SAP pattern in LOW,
			// and any other operator tests equality with LOW; SIGN E negates the test.
			Predicate<String> p = op.equals("BT") ? v -> v.compareTo(low) >= 0 && v.compareTo(high) <= 0
					: op.equals("CP") ? v -> cp(v, low) : v -> v.equals(low);
			ranges.computeIfAbsent(range.getString("CHANM"), k -> new ArrayList<>())
					.add(range.getString("SIGN").equals("E") ? p.negate() : p);
		}
		Map<String, BigDecimal[]> sums = new LinkedHashMap<>();
		for (Map<String, String> r : rows) {
			// Ranges on one characteristic are ORed and different characteristics are ANDed; with
			// no ranges every row is kept.
			if (ranges.entrySet().stream().allMatch(e -> e.getValue().stream().anyMatch(p -> p.test(r.get(e.getKey()))))) {
				// The group key is the requested characteristics, each padded to its output
				// length, so rows that agree on them are summed. E.g. asking for 0MATERIAL and
				// 0AMOUNT on the DSO gives M1 100.50 + -20.00 = 80.50, M2 7.25 + 1.00 = 8.25 and
				// M3 300.00.
				String key = chars.stream().map(c -> pad(r.get(c), Integer.parseInt(IOBJ.get(c)[4])))
						.collect(Collectors.joining());
				BigDecimal[] sum = sums.computeIfAbsent(key, k -> figures.stream().map(x -> BigDecimal.ZERO)
						.toArray(BigDecimal[]::new));
				for (int i = 0; i < figures.size(); i++) {
					sum[i] = sum[i].add(number(r.get(figures.get(i))));
				}
			}
		}
		List<String> records = new ArrayList<>();
		sums.forEach((key, sum) -> {
			StringBuilder sb = new StringBuilder(key);
			for (int i = 0; i < sum.length; i++) {
				// A negative sum is written as its absolute value with a trailing minus, e.g.
				// -20.00 as "20.00-", and then padded to the key figure's output length.
				String text = sum[i].abs().toPlainString() + (sum[i].signum() < 0 ? "-" : "");
				sb.append(pad(text, Integer.parseInt(IOBJ.get(figures.get(i))[4])));
			}
			records.add(sb.toString());
		});
		int max = f.getImportParameterList().getInt("IV_MAXROWS");
		// An IV_MAXROWS of 0 or less returns all groups; a positive value keeps the first groups
		// up to that count.
		return max > 0 && records.size() > max ? records.subList(0, max) : records;
	}

	/** fills the layout of the requested InfoObjects: name, ABAP type, length and offset as text */
	static void layout(JCoTable layout, List<String> names) {
		// Offsets are running sums of output lengths, e.g. 0MATERIAL (18) then 0AMOUNT (20) get
		// offsets 0 and 18. A DATS type is sent as D, a key figure as P and anything else as C.
		int offset = 0;
		for (String name : names) {
			int length = Integer.parseInt(IOBJ.get(name)[4]);
			layout.appendRow();
			layout.setValue("INFOOBJECT", name);
			layout.setValue("TYPE", IOBJ.get(name)[2].equals("DATS") ? "D" : IOBJ.get(name)[0].equals("KYF") ? "P" : "C");
			layout.setValue("LENGTH", String.valueOf(length));
			layout.setValue("OFFSET", String.valueOf(offset));
			offset += length;
		}
	}

	private void defineData() {
		sap.function("BAPI_TRANSACTION_COMMIT").handler(f -> calls.add("COMMIT"));
		for (String name : new String[] { "Z_TLDBI74_READ_INFOPROV", "Z_TALEND_READ_INFOPROV" }) {
			sap.function(name).handler(f -> {
				// calls gets the function name, so the variant that was used can be checked.
				calls.add(f.getName());
				String provider = f.getImportParameterList().getString("IV_INFOPROV");
				// An unknown provider is reported through ES_RETURN NUMBER 1, with no data and no
				// layout.
				if (!provider.equals("ZSALES") && !provider.equals("ZCUBE")) {
					JCoStructure ret = f.getExportParameterList().getStructure("ES_RETURN");
					ret.setValue("NUMBER", 1);
					ret.setValue("MESSAGE", "InfoProvider " + provider + " does not exist");
					return;
				}
				List<String> chars = column(table(f, true, "IT_SFC")), figures = column(table(f, true, "IT_SFK"));
				@SuppressWarnings("unchecked")
				List<String> cursor = (List<String>) SAPSystem.session().get(provider);
				// A fresh result is computed on a first call, or when the session has no cursor
				// for this provider; CV_FIRST_CALL is then cleared so that the next call continues
				// from the stored cursor.
				if (f.getChangingParameterList().getString("CV_FIRST_CALL").equals("X") || cursor == null) {
					cursor = new ArrayList<>(records(f, chars, figures));
					SAPSystem.session().put(provider, cursor);
					f.getChangingParameterList().setValue("CV_FIRST_CALL", " ");
				}
				List<String> names = new ArrayList<>(chars);
				names.addAll(figures);
				layout(table(f, false, "ET_DATALAYOUT"), names);
				JCoTable data = table(f, false, "ET_RFCDATA");
				int size = f.getImportParameterList().getInt("IV_PACKAGESIZE");
				// Up to IV_PACKAGESIZE records are taken from the front of the cursor; a size of 0
				// returns none and leaves the cursor as it is.
				for (int n = 0; n < size && !cursor.isEmpty(); n++) {
					String record = cursor.remove(0);
					// A record is cut into 25-character lines with FLAG X on every line but the
					// last; e.g. a 38-character record gives a 25-character line flagged X and a
					// 13-character line with a blank flag.
					for (int i = 0; i < record.length(); i += 25) {
						data.appendRow();
						data.setValue("FLAG", i + 25 < record.length() ? "X" : "");
						data.setValue("LINE", record.substring(i, Math.min(i + 25, record.length())));
					}
				}
				// X once the cursor is empty, so the last package and the end flag arrive in the
				// same call.
				f.getExportParameterList().setValue("EV_END_OF_DATA", cursor.isEmpty() ? "X" : "");
			});
		}
		for (String name : new String[] { "Z_TLDBI74_READ_INFOPROV_BATCH", "Z_TLD_BI_READ_INFOPROV_BATCH" }) {
			sap.function(name).handler(f -> {
				calls.add(f.getName());
				List<String> chars = column(table(f, true, "IT_SFC")), figures = column(table(f, true, "IT_SFK"));
				List<String> names = new ArrayList<>(chars);
				names.addAll(figures);
				layout(table(f, false, "ET_DATALAYOUT"), names);
				// The file base is IV_FILE plus a fixed timestamp suffix.
				String base = f.getImportParameterList().getString("IV_FILE") + "_20240301_120000";
				// ftpRoot must be set before this runs; IV_PATH is taken relative to it.
				File dir = new File(ftpRoot, f.getImportParameterList().getString("IV_PATH"));
				try {
					dir.mkdirs();
					// Files are written in the order _start.stt, then for each package a numbered
					// .dat with one record per line followed by a matching .end, then _end.end.
					// E.g. three records with package size 2 give _00001.dat with two lines and
					// _00002.dat with one.
					Files.writeString(new File(dir, base + "_start.stt").toPath(), "");
					List<String> records = records(f, chars, figures);
					int size = f.getImportParameterList().getInt("IV_PACKAGESIZE");
					for (int i = 0, n = 1; i < records.size(); i += size, n++) {
						String file = base + String.format("_%05d", n);
						Files.write(new File(dir, file + ".dat").toPath(),
								records.subList(i, Math.min(i + size, records.size())), StandardCharsets.UTF_8);
						Files.writeString(new File(dir, file + ".end").toPath(), "");
					}
					Files.writeString(new File(dir, base + "_end.end").toPath(), "");
				} catch (java.io.IOException e) {
					// The IOException is rethrown unchecked, so the call fails.
					throw new IllegalStateException(e);
				}
			});
		}
		for (String name : new String[] { "Z_TLDBI74_UPSERT_ODSO", "Z_TLD_BI_UPSERT_ODSO" }) {
			sap.function(name).handler(f -> {
				Set<String> requested = new LinkedHashSet<>(column(table(f, true, "IT_SFC")));
				requested.addAll(column(table(f, true, "IT_SFK")));
				// The record layout follows DSO_FIELDS order, whatever order the fields were
				// requested in.
				List<String> layout = DSO_FIELDS.stream().filter(requested::contains).collect(Collectors.toList());
				JCoTable data = table(f, true, "IT_DATA");
				List<String> records = new ArrayList<>();
				// An IT_DATA row flagged X starts a new record and a row with a blank flag
				// continues it, so the first row must be flagged X.
				for (int i = 0, lines = 0; i < data.getNumRows(); i++, lines++) {
					data.setRow(i);
					if (data.getString("FLAG").equals("X")) {
						records.add("");
						lines = 0;
					}
					// lines are right-trimmed CHAR 255: a continued line is padded back to its width
					String record = pad(records.get(records.size() - 1), 255 * lines);
					records.set(records.size() - 1, record + data.getString("LINE"));
				}
				// The log entry carries the function name and the number of records received.
				calls.add(f.getName() + " " + records.size());
				char mode = f.getImportParameterList().getChar("IV_MOD_TYPE");
				for (String record : records) {
					Map<String, String> values = new LinkedHashMap<>();
					int offset = 0;
					for (String field : layout) {
						int length = Integer.parseInt(IOBJ.get(field)[4]);
						// Each field is cut at its running offset by its output length and
						// trimmed; a record too short for a field gives that field an empty value.
						values.put(field, pad(record.length() > offset ? record.substring(offset) : "", length).trim());
						offset += length;
					}
					// An existing row is found by the DSO_KEY values, and the first match wins.
					Map<String, String> existing = dso.stream().filter(r -> DSO_KEY.stream()
							.allMatch(k -> r.get(k).equals(values.get(k)))).findFirst().orElse(null);
					if (existing != null && mode != 'I') {
						existing.putAll(values);
					} else if (existing == null && mode != 'U') {
						dso.add(values);
					}
				}
				f.getExportParameterList().getStructure("ES_RETURN").setValue("NUMBER", 0);
				f.getExportParameterList().setValue("EV_NUMROWS", records.size());
			});
		}
		sap.function("RSDRI_ODSO_DELETE_RFC").handler(f -> {
			// I_DELETE_ALL X removes all DSO rows and reports their count; any other value removes
			// nothing and reports 0.
			int rows = f.getImportParameterList().getString("I_DELETE_ALL").equals("X") ? dso.size() : 0;
			dso.subList(0, rows).clear();
			f.getExportParameterList().setValue("E_NUMROWS", rows);
		});
		// Attributes and texts are written into the fixed 0MATERIAL tables, whatever InfoObject
		// the call names.
		sap.function("RSNDI_MD_ATTRIBUTES_UPDATE").handler(f -> updateMasterData(f, "/BI0/PMATERIAL"));
		sap.function("RSNDI_MD_TEXTS_UPDATE").handler(f -> updateMasterData(f, "/BI0/TMATERIAL"));
		sap.function("RSNDI_MD_ATTR_DIS_ACTIVATE").handler(f -> calls.add("ACTIVATE " + f.getImportParameterList()
				.getString("I_IOBJNM")));
		// DATA is declared as an import table with line type CHARSTRING.
		sap.function("BAPI_DSOURCE_SEND_CHARSTRING").parameter('I', "DATA", JCoMetaData.TYPE_TABLE, 0, "CHARSTRING")
				.handler(f -> {
					JCoParameterList in = f.getImportParameterList();
					// Each package is kept as packet number, last packet flag, request ID and the
					// first-column text of each DATA row.
					packages.add(new Object[] { in.getInt("PACKETNUMBER"), in.getString("LASTPACKET"),
							in.getString("REQUESTID"), column(in.getTable("DATA")) });
					ok(f);
				});
	}

	/** upserts the records of I_T_DATA into a master data table (keys: the DDIC key fields but OBJVERS) */
	private void updateMasterData(JCoFunction f, String tableName) {
		JCoTable in = f.getTableParameterList().getTable("I_T_DATA");
		Map<Integer, Map<String, String>> records = new LinkedHashMap<>();
		for (int i = 0; i < in.getNumRows(); i++) {
			in.setRow(i);
			// Rows are grouped by RECORD, and each IOBJNM is turned into its DDIC field name, e.g.
			// 0MATERIAL into MATERIAL.
			records.computeIfAbsent(in.getInt("RECORD"), k -> new LinkedHashMap<>())
					.put(IOBJ.get(in.getString("IOBJNM"))[1], in.getString("VALUE"));
		}
		calls.add(f.getName() + " " + records.size());
		// For /BI0/PMATERIAL the keys are PLANT and MATERIAL; for /BI0/TMATERIAL LANGU is a key as
		// well.
		List<String> keys = Arrays.stream(DDIC.get(tableName)).filter(d -> d[4].equals("X") && !d[0].equals("OBJVERS"))
				.map(d -> d[0]).collect(Collectors.toList());
		JCoTable messages = f.getTableParameterList().getTable("E_T_MESSAGES");
		int subrc = 0;
		for (Map<String, String> record : records.values()) {
			// A record missing a key adds an error message, sets E_SUBRC to 4 and is skipped; the
			// other records are still written.
			if (!record.keySet().containsAll(keys)) {
				subrc = 4;
				messages.appendRow();
				messages.setValue("MSGTY", "E");
				messages.setValue("MSGID", "RSNDI");
				messages.setValue("MSGNO", 12);
				messages.setValue("MSGTXTP", "Key missing in record " + record);
				continue;
			}
			List<Map<String, String>> rows = tables.get(tableName);
			// Rows with OBJVERS M are passed over when matching, so a record for such a key adds a
			// new active row.
			Map<String, String> row = rows.stream().filter(r -> keys.stream().allMatch(k -> r.get(k).equals(record.get(k)))
					&& !"M".equals(r.get("OBJVERS"))).findFirst().orElse(null);
			if (row == null) {
				row = new LinkedHashMap<>();
				// A new row starts with every DDIC field blank and OBJVERS A, and then takes the
				// record's values.
				for (String[] d : DDIC.get(tableName)) {
					row.put(d[0], d[0].equals("OBJVERS") ? "A" : "");
				}
				rows.add(row);
			}
			row.putAll(record);
		}
		f.getExportParameterList().setValue("E_SUBRC", subrc);
	}
}
