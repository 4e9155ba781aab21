/*
 * Tests SAPStreamServiceClient against a StreamService that publishes SAP table rows to a
 * single-node Kafka cluster running in this JVM. Kafka starts once for the class. Each test builds
 * its own service, preloaded with MARA and MAKT rows, and one or more clients. Both go into
 * resources so that the AfterEach method closes them. Tests request table or join data, read it
 * through IGenericDataAccess, and check the stream's historic record, HTTP 400 and 503 failures,
 * and cancellation both on close and on a wait limit.
 */
package org.talend.sap.impl.service.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.sap.IGenericDataAccess;
import org.talend.sap.impl.model.stream.dto.SAPTableDataRequestDTO;
import org.talend.sap.impl.model.stream.dto.SAPTableJoinDataRequestDTO;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.stream.ISAPHistoricStream;

import streamsim.StreamService;

/**
 * S2: consuming streams through the stream service stand-in and a Kafka broker in this JVM.
 */
class SAPStreamServiceClientTest {

	/**
	 * Shared by every test and every service built in this class; created in startKafka and closed
	 * in stopKafka.
	 */
	private static KafkaClusterTestKit kafka;

	/**
	 * Filled by service and client in the order they are created; JUnit makes a new test instance
	 * per test by default, so each test starts with an empty list.
	 */
	private final List<AutoCloseable> resources = new ArrayList<>();

	@BeforeAll
	static void startKafka() throws Exception {
		// One combined node acts as both broker and controller, which is enough for a stream
		// service that only needs a bootstrap address.
		kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1)
				.setNumControllerNodes(1).build()).build();
		// Storage must be formatted before startup, and startup must finish before
		// waitForReadyBrokers, so that bootstrapServers points at a broker that accepts requests.
		kafka.format();
		kafka.startup();
		kafka.waitForReadyBrokers();
	}

	@AfterAll
	static void stopKafka() throws Exception {
		kafka.close();
	}

	@AfterEach
	void close() throws Exception {
		// Closes in insertion order, so a service is closed before the clients created after it;
		// the first close that throws skips the rest.
		for (AutoCloseable resource : resources) {
			resource.close();
		}
	}

	/** a stream service holding MARA and MAKT; each package of rows takes packageDelay ms */
	private StreamService service(int maxRunning, long packageDelay) throws Exception {
		StreamService service = new StreamService(kafka.bootstrapServers(), maxRunning, packageDelay);
		resources.add(service);
		// The lengths map gives each field's fixed width. Row M3 carries a trailing-minus weight
		// "0.250-" and an all-zero date, which consumesTableStream expects back as -0.250 and
		// null.
		service.putTable("MARA", lengths("MATNR", 18, "MTART", 4, "NTGEW", 13, "ERSDA", 8), List.of(
				row("MATNR", "M1", "MTART", "FERT", "NTGEW", "12.500", "ERSDA", "20240131"),
				row("MATNR", "M2", "MTART", "HALB", "NTGEW", "3.000", "ERSDA", "20230101"),
				row("MATNR", "M3", "MTART", "FERT", "NTGEW", "0.250-", "ERSDA", "00000000"),
				row("MATNR", "M4", "MTART", "FERT", "NTGEW", "7", "ERSDA", "20220615")));
		service.putTable("MAKT", lengths("MATNR", 18, "SPRAS", 1, "MAKTX", 40), List.of(
				row("MATNR", "M1", "SPRAS", "E", "MAKTX", "Bolt"), row("MATNR", "M1", "SPRAS", "D", "MAKTX", "Schraube"),
				row("MATNR", "M2", "SPRAS", "E", "MAKTX", "Nut")));
		return service;
	}

	private SAPStreamServiceClient client(StreamService service, int retryCount, long maxWait) {
		SAPStreamServiceClient client = new SAPStreamServiceClient(service.getBaseUri(), retryCount, 1, maxWait);
		resources.add(client);
		return client;
	}

	private static Map<String, Integer> lengths(Object... pairs) {
		Map<String, Integer> map = new LinkedHashMap<>();
		// Pairs must alternate name and value: an odd count throws ArrayIndexOutOfBoundsException
		// and a wrong type throws ClassCastException. LinkedHashMap keeps the field order as
		// given.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], (Integer) pairs[i + 1]);
		}
		return map;
	}

	private static Map<String, String> row(String... pairs) {
		Map<String, String> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	private static SAPTableJoinField field(String table, String name, String alias, SAPType type) {
		SAPTableJoinField field = new SAPTableJoinField();
		field.setTableName(table);
		field.setFieldName(name);
		field.setAlias(alias);
		field.setType(type);
		return field;
	}

	private static SAPTableDataRequestDTO materials(String where) {
		SAPTableDataRequestDTO request = new SAPTableDataRequestDTO();
		// The three MARA fields are read under the aliases MATERIAL, WEIGHT and CREATED, which the
		// tests pass to the getters.
		request.setFields(List.of(field("MARA", "MATNR", "MATERIAL", SAPType.STRING), field("MARA", "NTGEW", "WEIGHT", SAPType.BIG_DECIMAL),
				field("MARA", "ERSDA", "CREATED", SAPType.DATE)));
		request.setFromClause("MARA");
		request.setWhereClause(where);
		// Two partitions let a stream's records spread over partitions 0 and 1, whose offsets
		// consumesTableStream sums.
		request.setKafkaTopicPartitionCount(2);
		// A package size of 1 puts each row in its own package, so a stream of n rows takes about
		// n times the service's packageDelay.
		request.setPackageSize(1);
		return request;
	}

	/** reads every row, giving the values of one field */
	private static List<String> read(IGenericDataAccess data, String alias) {
		List<String> values = new ArrayList<>();
		// hasNextRow both tests for and moves to the next row; getString then reads the current
		// row.
		while (data.hasNextRow()) {
			values.add(data.getString(alias));
		}
		return values;
	}

	@Test
	void consumesTableStream() throws Exception {
		StreamService service = service(5, 100);
		SAPStreamServiceClient client = client(service, 3, 30000);
		IGenericDataAccess data = client.requestTableData("C1", materials("MTART = 'FERT'"));
		// Rows are keyed by material because records from two partitions arrive in no fixed order;
		// the keys are sorted before comparing.
		Map<String, Object[]> rows = new LinkedHashMap<>();
		while (data.hasNextRow()) {
			rows.put(data.getString("MATERIAL"), new Object[] { data.getBigDecimal("WEIGHT"), data.isNull("CREATED") ? null : data.getDate("CREATED") });
		}
		assertEquals(List.of("M1", "M3", "M4"), rows.keySet().stream().sorted().toList());
		assertEquals(new BigDecimal("12.500"), rows.get("M1")[0]);
		assertEquals(new BigDecimal("-0.250"), rows.get("M3")[0]);
		assertEquals(new SimpleDateFormat("yyyyMMdd").parse("20240131"), rows.get("M1")[1]);
		assertEquals(null, rows.get("M3")[1]);
		assertEquals(3, data.getRowCount());

		ISAPHistoricStream historic = client.getHistoricById(service.getLastStreamId());
		assertTrue(historic.isCompleted());
		assertFalse(historic.isCanceled());
		// Summed over both partitions, end offset minus start offset counts the records the stream
		// wrote, here 3 for the FERT rows M1, M3 and M4.
		assertEquals(3, historic.getKafkaEndOffset(0) + historic.getKafkaEndOffset(1) - historic.getKafkaStartOffsets().get(0)
				- historic.getKafkaStartOffsets().get(1));

		// a slow fetch: the first poll comes back empty after the service wrote its one row and completed
		SAPTableDataRequestDTO slow = materials("MATNR = 'M2'");
		// fetch.min.bytes of 1 MiB makes the broker hold each fetch for up to fetch.max.wait.ms,
		// 3500 ms, so the client must still deliver M2 after an empty poll.
		slow.setKafkaProperties(Map.of("fetch.min.bytes", "1048576", "fetch.max.wait.ms", "3500"));
		assertEquals(List.of("M2"), read(client.requestTableData("C1", slow), "MATERIAL"));

		SAPTableDataRequestDTO unknownTable = materials(null);
		// MARC is not among the tables the service holds, so the service answers 400.
		unknownTable.setFromClause("MARC");
		RuntimeException e = assertThrows(RuntimeException.class, () -> client.requestTableData("C1", unknownTable));
		assertTrue(e.getMessage().startsWith("Request failed with status code 400"), e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> client.getHistoricById(""));
	}

	@Test
	void streamsOnOneTopicAreToldApartByKey() throws Exception {
		StreamService service = service(5, 50);
		SAPStreamServiceClient client = client(service, 3, 30000);
		SAPTableJoinDataRequestDTO join = new SAPTableJoinDataRequestDTO();
		join.setFields(List.of(field("MARA", "MATNR", "MATERIAL", SAPType.STRING), field("MAKT", "MAKTX", "TEXT", SAPType.STRING)));
		join.setFromClause("MARA INNER JOIN MAKT ON MARA~MATNR = MAKT~MATNR");
		join.setWhereClause("MAKT~SPRAS = 'E'");
		// Both requests use client C2, so their rows go to the same topic; each reader must keep
		// only its own stream's records.
		IGenericDataAccess joined = client.requestTableJoinData("C2", join, false);
		IGenericDataAccess all = client.requestTableData("C2", materials(null));

		List<String> texts = read(joined, "TEXT");
		// not trimmed: the whole fixed-width field
		assertEquals(List.of(String.format("%-40s", "Bolt"), String.format("%-40s", "Nut")), texts.stream().sorted().toList());
		assertEquals(List.of("M1", "M2", "M3", "M4"), read(all, "MATERIAL").stream().sorted().toList());
	}

	@Test
	void closeCancelsTheStream() throws Exception {
		StreamService service = service(5, 300);
		SAPStreamServiceClient client = client(service, 3, 30000);
		// With a 300 ms delay per one-row package, the four rows take about 1.2 s, so the stream
		// is still running when the reader is closed after the first row.
		IGenericDataAccess data = client.requestTableData("C3", materials(""));
		assertTrue(data.hasNextRow());
		data.close();

		ISAPHistoricStream historic = client.getHistoricById(service.getLastStreamId());
		assertTrue(historic.isCanceled());
		RuntimeException e = assertThrows(RuntimeException.class, () -> read(data, "MATERIAL"));
		assertTrue(e.getMessage().endsWith("has been canceled: Canceled by client"), e.getMessage());
	}

	@Test
	void waitingTooLongCancels() throws Exception {
		StreamService service = service(5, 300);
		// A maxWait of 0 makes the first hasNextRow give up before any 300 ms package can arrive.
		IGenericDataAccess data = client(service, 3, 0).requestTableData("C4", materials(""));
		RuntimeException e = assertThrows(RuntimeException.class, data::hasNextRow);
		assertTrue(e.getMessage().endsWith("no more records after 0 milliseconds"), e.getMessage());
		// A second client with no retries is used only to read the historic record of the stream
		// the first client gave up on.
		assertTrue(client(service, 0, 0).getHistoricById(service.getLastStreamId()).isCanceled());
	}

	@Test
	void busyServiceIsRetried() throws Exception {
		// Only one stream may run at a time, and the first one holds that slot for about four
		// packages of 400 ms each.
		StreamService service = service(1, 400);
		client(service, 3, 30000).requestTableData("C5", materials(""));
		// one stream running: no retry fails at once, retries wait until it is done
		RuntimeException e = assertThrows(RuntimeException.class, () -> client(service, 0, 30000).requestTableData("C5", materials("")));
		assertTrue(e.getMessage().startsWith("Request failed with status code 503"), e.getMessage());
		// Three retries let this request wait until the first stream has finished, and it then
		// reads the three FERT materials.
		assertEquals(List.of("M1", "M3", "M4"), read(client(service, 3, 30000).requestTableData("C5", materials("MTART = 'FERT'")), "MATERIAL").stream().sorted().toList());
	}
}
