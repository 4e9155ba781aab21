package org.talend.sap.impl.idoc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talend.sap.ISAPConnection;
import org.talend.sap.impl.SAPConnectionFactory;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import sapsim.RecordMeta;
import sapsim.SAPSystem;

/**
 * The SAP side of the IDoc tests: an in-process SAP system whose IDoc function modules answer from the call's
 * inputs and a catalogue of IDoc types, message types and segments; IDocs as flat text (records ended by '\n').
 */
final class IDocSAP {

	/** the control record fields (EDI_DC40): name, width */
	static final String[] CONTROL = ("TABNAM 10 MANDT 3 DOCNUM 16 DOCREL 4 STATUS 2 DIRECT 1 OUTMOD 1 EXPRSS 1 TEST 1 "
			+ "IDOCTYP 30 CIMTYP 30 MESTYP 30 MESCOD 3 MESFCT 3 STD 1 STDVRS 6 STDMES 6 SNDPOR 10 SNDPRT 2 SNDPFC 2 "
			+ "SNDPRN 10 SNDSAD 21 SNDLAD 70 RCVPOR 10 RCVPRT 2 RCVPFC 2 RCVPRN 10 RCVSAD 21 RCVLAD 70 CREDAT 8 CRETIM 6 "
			+ "REFINT 14 REFGRP 14 REFMES 14 ARCKEY 70 SERIAL 20").split(" ");
	/** the data record fields (EDI_DD40): name, width */
	static final String[] DATA = "SEGNAM 30 MANDT 3 DOCNUM 16 SEGNUM 6 PSGNUM 6 HLEVEL 2 SDATA 1000".split(" ");
	/** the basic IDoc types: name, description, release */
	static final String[][] TYPES = { { "MATMAS05", "Material master", "46C" }, { "ORDERS05", "Purchasing/Sales", "46C" },
			{ "DEBMAS07", "Customer master", "700" } };
	/** the message type assignments: message type, description, IDoc type, extension, release */
	static final String[][] MESSAGES = { { "MATMAS", "Material master", "MATMAS05", "", "46C" },
			{ "MATMAS", "Material master", "MATMAS05", "ZMATMAS", "620" }, { "ORDERS", "Purchase order", "ORDERS05", "", "46C" },
			{ "ORDRSP", "Order confirmation", "ORDERS05", "", "46C" }, { "DEBMAS", "Customer master", "DEBMAS07", "", "700" },
			{ "ZZMSG", "Custom message", "ZZZ01", "", "740" } };
	/** the segments: type or extension, segment, parent, level, group, required, min, max, fields (name:type:length) */
	static final String[] SEGMENTS = { "MATMAS05 E1MARAM - 01 - X 1 1 MSGFN:CHAR:3 MATNR:CHAR:18 ERSDA:DATS:8 BRGEW:QUAN:14",
			"MATMAS05 E1MAKTM E1MARAM 02 - - 1 99 SPRAS:LANG:1 MAKTX:CHAR:40",
			"MATMAS05 E1MARCM E1MARAM 02 X X 1 9999 WERKS:CHAR:4 PSTAT:CHAR:15",
			"ZMATMAS Z1MARAX E1MARAM 02 - - 0 1 ZZCOLOR:CHAR:10" };
	/** the allowed field values: segment, field, value, description */
	static final String[][] VALUES = { { "E1MAKTM", "SPRAS", "D", "German" }, { "E1MAKTM", "SPRAS", "E", "English" } };

	/** the system */
	final SAPSystem sap;
	/** the IDocs that IDOC_INBOUND_ASYNCHRONOUS received, as text */
	final List<String> inbound = new CopyOnWriteArrayList<>();

	IDocSAP(final String host) {
		sap = new SAPSystem(host);
		declare(sap.recordType("EDI_DC40"), CONTROL);
		declare(sap.recordType("EDI_DD40"), DATA);
		sap.function("IDOC_INBOUND_ASYNCHRONOUS").tables("IDOC_CONTROL_REC_40", "EDI_DC40")
				.tables("IDOC_DATA_REC_40", "EDI_DD40").handler(f -> inbound.addAll(texts(f)));
		sap.function("IDOCTYPES_LIST_WITH_MESSAGES").handler(f -> {
			final JCoTable types = f.getTableParameterList().getTable("PT_IDOCTYPES");
			for (final String[] type : TYPES) {
				set(types, "IDOCTYP DESCRP RELEASED", type);
			}
			final JCoTable messages = f.getTableParameterList().getTable("PT_MESSAGES");
			for (final String[] message : MESSAGES) {
				set(messages, "MESTYP DESCRP IDOCTYP CIMTYP RELEASED", message);
			}
		});
		sap.function("IDOCTYPE_READ_COMPLETE").handler(IDocSAP::readComplete);
	}

	/** a connection to the system (IDoc services only when asked) */
	ISAPConnection connect(final boolean idocOnly) throws Exception {
		return SAPConnectionFactory.getInstance().createConnection(sap.clientProperties(), idocOnly);
	}

	/** the properties of a server registered at the system under a program id */
	Properties serverProperties(final String programId) {
		final Properties properties = sap.clientProperties();
		properties.setProperty("jco.server.gwhost", properties.getProperty("jco.client.ashost"));
		properties.setProperty("jco.server.gwserv", "sapgw00");
		properties.setProperty("jco.server.progid", programId);
		return properties;
	}

	private static void declare(final RecordMeta type, final String[] layout) {
		for (int i = 0; i < layout.length; i += 2) {
			final String name = layout[i];
			type.field(name, name.equals("CREDAT") ? JCoMetaData.TYPE_DATE : name.equals("CRETIM") ? JCoMetaData.TYPE_TIME
					: JCoMetaData.TYPE_CHAR, Integer.parseInt(layout[i + 1]));
		}
	}

	private static void set(final JCoTable table, final String names, final String... values) {
		table.appendRow();
		final String[] fields = names.split(" ");
		for (int i = 0; i < fields.length; i++) {
			table.setValue(fields[i], values[i]);
		}
	}

	/**
	 * The structure of an IDoc type and extension: a release before the type's is unknown, an extension must be
	 * assigned to the type; fields lie one after the other from position 64 of the data record.
	 */
	private static void readComplete(final JCoFunction f) throws JCoException {
		final String type = f.getImportParameterList().getString("PI_IDOCTYP");
		final String release = f.getImportParameterList().getString("PI_RELEASE");
		final String extension = f.getImportParameterList().getString("PI_CIMTYP");
		final String[] basic = Arrays.stream(TYPES).filter(t -> t[0].equals(type)).findFirst().orElse(null);
		if (basic == null || !release.isEmpty() && release.compareTo(basic[2]) < 0) {
			throw SAPSystem.abapException("OBJECT_UNKNOWN", "IDoc type " + type + " unknown in release " + release);
		}
		if (!extension.isEmpty() && Arrays.stream(MESSAGES).noneMatch(m -> m[2].equals(type) && m[3].equals(extension))) {
			throw SAPSystem.abapException("RELATION_NOT_FOUND", extension + " is no extension of " + type);
		}
		final JCoStructure header = f.getExportParameterList().getStructure("PE_HEADER");
		header.setValue("IDOCTYP", type);
		header.setValue("CIMTYP", extension);
		header.setValue("DESCRP", basic[1]);
		header.setValue("RELEASED", basic[2]);
		final JCoTable segments = f.getTableParameterList().getTable("PT_SEGMENTS");
		final JCoTable fields = f.getTableParameterList().getTable("PT_FIELDS");
		final JCoTable values = f.getTableParameterList().getTable("PT_FVALUES");
		int number = 0;
		for (final String definition : SEGMENTS) {
			final String[] s = definition.split(" ");
			if (!s[0].equals(type) && !s[0].equals(extension)) {
				continue;
			}
			final String prefix = s[4].equals("X") ? "GRP_" : "";
			set(segments, "NR SEGMENTTYP SEGMENTDEF PARSEG PARFLG HLEVEL DESCRP " + prefix + "MUSTFL " + prefix + "OCCMIN "
					+ prefix + "OCCMAX", String.valueOf(++number), s[1], s[1].replace('1', '2') + "001", s[2].replace("-", ""),
					s[4].replace("-", ""), s[3], "Segment " + s[1], s[5].replace("-", ""), s[6], s[7]);
			int position = 64;
			for (int i = 8; i < s.length; i++) {
				final String[] field = s[i].split(":");
				set(fields, "SEGMENTTYP FIELDNAME DATATYPE EXTLEN BYTE_FIRST DESCRP", s[1], field[0], field[1], field[2],
						String.valueOf(position), field[0] + " of " + s[1]);
				position += Integer.parseInt(field[2]);
				for (final String[] value : VALUES) {
					if (value[0].equals(s[1]) && value[1].equals(field[0])) {
						set(values, "SEGMENTTYP FIELDNAME FLDVALUE_L DESCRP", value);
					}
				}
			}
			segments.setValue("SEGLEN", String.valueOf(position - 64));
		}
	}

	/** the IDocs of a call as text: each control row, then the data rows with its DOCNUM */
	static List<String> texts(final JCoFunction f) {
		final JCoTable control = f.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
		final JCoTable data = f.getTableParameterList().getTable("IDOC_DATA_REC_40");
		final List<String> texts = new ArrayList<>();
		for (int i = 0; i < control.getNumRows(); i++) {
			control.setRow(i);
			final StringBuilder text = new StringBuilder(record(control, CONTROL)).append('\n');
			for (int j = 0; j < data.getNumRows(); j++) {
				data.setRow(j);
				if (data.getString("DOCNUM").equals(control.getString("DOCNUM"))) {
					text.append(record(data, DATA).stripTrailing()).append('\n');
				}
			}
			texts.add(text.toString());
		}
		return texts;
	}

	private static String record(final JCoRecord record, final String[] layout) {
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < layout.length; i += 2) {
			final String name = layout[i];
			if (name.startsWith("CRE")) {
				final Date date = record.getDate(name);
				text.append(date == null ? " ".repeat(Integer.parseInt(layout[i + 1]))
						: new SimpleDateFormat(name.equals("CREDAT") ? "yyyyMMdd" : "HHmmss").format(date));
			} else {
				text.append(record.getCharArray(name));
			}
		}
		return text.toString();
	}

	/** fills the IDoc tables of a call from IDocs as text */
	static void fill(final JCoFunction f, final String... idocs) {
		for (final String idoc : idocs) {
			final String[] lines = idoc.split("\n");
			fields(f.getTableParameterList().getTable("IDOC_CONTROL_REC_40"), CONTROL, lines[0]);
			for (int i = 1; i < lines.length; i++) {
				fields(f.getTableParameterList().getTable("IDOC_DATA_REC_40"), DATA, lines[i]);
			}
		}
	}

	private static void fields(final JCoTable table, final String[] layout, final String line) {
		table.appendRow();
		for (int i = 0, offset = 0; i < layout.length && offset < line.length(); offset += Integer.parseInt(layout[i + 1]), i += 2) {
			final String value = line.substring(offset, Math.min(line.length(), offset + Integer.parseInt(layout[i + 1])));
			if (!value.isBlank()) {
				table.setValue(layout[i], value);
			}
		}
	}

	/** an IDoc as text: the control record of "NAME=value" pairs (';' between), data records "SEGNAM|SEGNUM|PSGNUM|HLEVEL|SDATA" */
	static String idoc(final String control, final String... records) {
		final String[] pairs = control.split(";");
		final StringBuilder text = new StringBuilder();
		String number = "";
		for (int i = 0; i < CONTROL.length; i += 2) {
			String value = "";
			for (final String pair : pairs) {
				if (pair.startsWith(CONTROL[i] + "=")) {
					value = pair.substring(CONTROL[i].length() + 1);
				}
			}
			number = CONTROL[i].equals("DOCNUM") ? value : number;
			text.append(String.format("%-" + CONTROL[i + 1] + "s", value));
		}
		text.append('\n');
		for (final String record : records) {
			final String[] r = record.split("\\|", 5);
			text.append(String.format("%-30s100%-16s%s%s%s%s", r[0], number, r[1], r[2], r[3], r[4]).stripTrailing()).append('\n');
		}
		return text.toString();
	}
}
