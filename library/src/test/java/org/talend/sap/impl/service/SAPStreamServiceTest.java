/*
 * Tests how the stream service starts table and table-join streams. A simulated function records
 * each call's imports in calls and checks every requested field against a small catalogue and the
 * tables of the FROM statement. It lays the fields out at running offsets, grants a capped thread
 * count through an info row and answers with a random stream id. The tests compare the recorded
 * imports with the returned stream's id, type, thread count, Kafka settings and field layout, and
 * check that an error row fails the start before any id is made.
 */
package org.talend.sap.impl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnectionFactory;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPStreamType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.stream.ISAPTableDataStream;
import org.talend.sap.model.table.ISAPTableJoinField;

import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import sapsim.SAPSystem;

/**
 * S1: starting table and table-join streams in SAP through the connection's stream service.
 */
class SAPStreamServiceTest {

	/** the field catalog of the SAP side: table to fields (name, type, length) */
	private static final Map<String, String[][]> CATALOG = Map.of(
			"MARA", new String[][] { { "MATNR", "C", "18" }, { "MTART", "C", "4" }, { "NTGEW", "P", "7" }, { "ERSDA", "D", "8" } },
			"MAKT", new String[][] { { "MATNR", "C", "18" }, { "SPRAS", "C", "1" }, { "MAKTX", "C", "40" } });

	/** the SAP system threads are granted up to */
	private static final int MAX_THREADS = 2;

	private SAPSystem sap;
	private ISAPConnection connection;
	/** the imports of each call as the SAP side received them, and the GUIDs it answered */
	private final List<Map<String, Object>> calls = new ArrayList<>();

	@BeforeEach
	void setUp() throws Exception {
		sap = new SAPSystem("stream.test");
		sap.function("/CMT/TLND_TABLE_JOIN_STREAM").handler(f -> {
			JCoParameterList in = f.getImportParameterList();
			JCoTable result = f.getExportParameterList().getTable("ET_RETURN");
			Map<String, Object> call = new HashMap<>();
			for (String name : new String[] { "IV_FROM_STATEMENT", "IV_WHERE_CLAUSE", "IV_RFC_DESTINATION" }) {
				call.put(name, in.getString(name));
			}
			for (String name : new String[] { "IV_ROWCOUNT", "IV_ROWSKIPS", "IV_FETCHSIZE", "IV_MAX_THREADS" }) {
				call.put(name, in.getInt(name));
			}
			calls.add(call);
			List<String> from = new ArrayList<>();
			// FROM is split on JOIN in any case and the first word of each part is kept: "MARA
			// JOIN MAKT ON MARA~MATNR = MAKT~MATNR" gives MARA and MAKT, while "MARA" alone gives
			// only MARA.
			for (String part : in.getString("IV_FROM_STATEMENT").split("(?i)\\s+join\\s+")) {
				from.add(part.trim().split("\\s+")[0]);
			}
			JCoTable requested = in.getTable("IT_FIELDS");
			JCoTable fields = f.getExportParameterList().getTable("ET_FIELDS");
			int offset = 0;
			for (int i = 0; i < requested.getNumRows(); i++) {
				requested.setRow(i);
				String table = requested.getString("TABLENAME");
				String[] field = null;
				// The last catalogue entry with the requested name wins; an unknown table gives an
				// empty list and so null.
				for (String[] candidate : CATALOG.getOrDefault(table, new String[0][])) {
					field = candidate[0].equals(requested.getString("FIELDNAME")) ? candidate : field;
				}
				// A field that is unknown, or whose table is not in FROM, ends the handler with an
				// error row numbered 11, before the remaining fields are handled and before a GUID
				// is set.
				if (field == null || !from.contains(table)) {
					result.appendRow();
					result.setValue("TYPE", "E");
					result.setValue("NUMBER", 11);
					result.setValue("MESSAGE", "Field " + table + "~" + requested.getString("FIELDNAME") + " is not available");
					return;
				}
				fields.appendRow();
				fields.setValue("TABLENAME", table);
				fields.setValue("FIELDNAME", field[0]);
				fields.setValue("ALIASNAME", requested.getString("ALIASNAME"));
				fields.setValue("OFFSET", offset);
				fields.setValue("LENGTH", Integer.parseInt(field[2]));
				fields.setValue("TYPE", field[1]);
				// Offsets run over the requested fields in order: MATNR 18, NTGEW 7 and ERSDA 8
				// give offsets 0, 18 and 25.
				offset += Integer.parseInt(field[2]);
			}
			// The granted count is min(requested, MAX_THREADS), sent as text in MESSAGE_V1 of an
			// info row; asking for 4 yields 2, and no row is added when no count is asked for.
			if (in.getInt("IV_MAX_THREADS") > 0) {
				result.appendRow();
				result.setValue("TYPE", "I");
				result.setValue("MESSAGE_V1", String.valueOf(Math.min(in.getInt("IV_MAX_THREADS"), MAX_THREADS)));
			}
			// A 32-character uppercase id without dashes, also kept in the call map so the test
			// can compare it with the stream's id.
			String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
			call.put("GUID", guid);
			f.getExportParameterList().setValue("EV_STREAM_GUID", guid);
		});
		connection = SAPConnectionFactory.getInstance().createConnection(sap.clientProperties());
	}

	@AfterEach
	void tearDown() throws Exception {
		connection.close();
		sap.shutdown();
	}

	@Test
	void startsTableStream() throws Exception {
		ISAPTableDataStream stream = connection.getStreamService().createTableDataStream()
				.addField("MARA", "MATNR", "MATERIAL").addField("MARA", "NTGEW", "WEIGHT", 3).addField("MARA", "ERSDA", "CREATED")
				.sqlFrom("MARA").sqlWhere("MTART = 'FERT'").maxRows(100).packageSize(50).programId("TLND_STREAM")
				.threadCount(4).kafkaTopicName("sap-stream").kafkaStartOffsets(List.of(0L, 7L)).partnerHost("kafka.test").stream();

		Map<String, Object> call = calls.get(0);
		assertEquals("MARA", call.get("IV_FROM_STATEMENT"));
		assertEquals("MTART = 'FERT'", call.get("IV_WHERE_CLAUSE"));
		assertEquals("TLND_STREAM", call.get("IV_RFC_DESTINATION"));
		// No skip was set, so IV_ROWSKIPS is 0; the thread count reaches SAP as asked, and the cap
		// shows only in the stream.
		assertEquals(List.of(100, 0, 50, 4), List.of(call.get("IV_ROWCOUNT"), call.get("IV_ROWSKIPS"), call.get("IV_FETCHSIZE"), call.get("IV_MAX_THREADS")));

		assertEquals(call.get("GUID"), stream.getId());
		assertEquals(SAPStreamType.TABLE, stream.getType());
		assertEquals(MAX_THREADS, stream.getThreadCount());
		assertEquals("sap-stream", stream.getKafkaTopicName());
		assertEquals(List.of(0L, 7L), stream.getKafkaStartOffsets());
		List<ISAPTableJoinField> fields = stream.getFields();
		assertEquals(List.of("MATERIAL", "WEIGHT", "CREATED"), fields.stream().map(ISAPTableJoinField::getAlias).toList());
		assertEquals(List.of(0, 18, 25), fields.stream().map(ISAPTableJoinField::getOffset).toList());
		assertEquals(List.of(18, 7, 8), fields.stream().map(ISAPTableJoinField::getLength).toList());
		assertEquals(List.of(SAPType.STRING, SAPType.BIG_DECIMAL, SAPType.DATE), fields.stream().map(ISAPTableJoinField::getType).toList());
		// The packed NTGEW column becomes a BigDecimal with BCD internal type and takes its scale
		// 3 from the fourth addField argument; a field added without one has no scale.
		assertEquals(SAPInternalType.BCD, fields.get(1).getInternalType());
		assertEquals(3, fields.get(1).getScale());
		assertNull(fields.get(0).getScale());
	}

	@Test
	void startsTableJoinStreamWithDefaults() throws Exception {
		ISAPTableDataStream stream = connection.getStreamService().createTableJoinDataStream()
				.addField("MARA", "MATNR", "MATERIAL").addField("MAKT", "MAKTX", "TEXT")
				.sqlFrom("MARA JOIN MAKT ON MARA~MATNR = MAKT~MATNR").sqlWhere("").programId("TLND_STREAM").stream();

		Map<String, Object> call = calls.get(0);
		// an empty WHERE clause, no limits and no thread count are not sent
		assertEquals("", call.get("IV_WHERE_CLAUSE"));
		assertEquals(List.of(0, 0, 0), List.of(call.get("IV_ROWCOUNT"), call.get("IV_ROWSKIPS"), call.get("IV_MAX_THREADS")));
		assertEquals(SAPStreamType.TABLE_JOIN, stream.getType());
		// With no info row in the answer, the stream reports one thread.
		assertEquals(1, stream.getThreadCount());
		assertEquals(List.of("MARA", "MAKT"), stream.getFields().stream().map(ISAPTableJoinField::getTableName).toList());
		assertEquals(List.of(0, 18), stream.getFields().stream().map(ISAPTableJoinField::getOffset).toList());
	}

	@Test
	void errorRowFailsTheStart() {
		SAPException e = assertThrows(SAPException.class, () -> connection.getStreamService().createTableJoinDataStream()
				.addField("MARA", "MATNR", "MATERIAL").addField("MAKT", "MAKTX", "TEXT").sqlFrom("MARA").programId("TLND_STREAM").stream());
		// The row's NUMBER surfaces as the error group and its MESSAGE as the error message.
		assertEquals(11, e.getErrorGroup());
		assertEquals("Field MAKT~MAKTX is not available", e.getErrorMessage());
		assertEquals("/CMT/TLND_TABLE_JOIN_STREAM", e.getBapiName());
		assertFalse(calls.get(0).containsKey("GUID"));
	}
}
