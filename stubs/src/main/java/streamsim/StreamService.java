// Stand-in for the stream service: a plain HTTP server on 127.0.0.1 that answers the four endpoints
// of the library's stream client from the table data it was given and writes the rows to Kafka.
package streamsim;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.ListOffsetsResult.ListOffsetsResultInfo;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The stream service stand-in. POST /api/stream/{connectionId}/table and /table-join read the
 * request's fields, FROM clause (tables, inner joins with ON equalities) and WHERE clause (conditions
 * joined by AND) over the tables given to {@link #putTable}, and answer at once with the stream ID,
 * the consumer's Kafka properties, the topic of the connection and the start offsets; a worker then
 * writes the rows as fixed-width records keyed by the stream ID, one package of packageSize rows
 * after another, spread over the topic's partitions. GET /api/stream/historic/{id} answers the
 * state with the end offsets once complete, DELETE /api/stream/{id} cancels. While maxRunning
 * streams are running, a POST gets 503.
 */
public class StreamService implements AutoCloseable {

	private static final Pattern CONDITION = Pattern.compile("\\s*([\\w~/]+)\\s*(<>|>=|<=|=|>|<)\\s*('([^']*)'|[\\w~/]+)\\s*");

	/** the tables: name to field lengths (in record order) and rows */
	private final Map<String, Map<String, Integer>> fieldLengths = new HashMap<>();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();

	/** the streams by ID */
	private final Map<String, Stream> streams = new ConcurrentHashMap<>();
	/** the ID of the stream started last */
	private volatile String lastStreamId;

	private final String bootstrapServers;
	private final int maxRunning;
	private final long packageDelayMillis;
	private final Gson gson = new Gson();
	private final HttpServer server;
	private final Admin admin;
	private final KafkaProducer<String, String> producer;
	private final ExecutorService workers = Executors.newCachedThreadPool();

	/** A stream: where its records go and how far it got. */
	private static class Stream {
		String id;
		String kafkaTopicName;
		List<Long> kafkaStartOffsets;
		List<Long> kafkaEndOffsets;
		volatile boolean completed;
		volatile boolean canceled;
		String cancelReason;
	}

	/**
	 * @param bootstrapServers the Kafka broker the rows are written to
	 * @param maxRunning the number of streams that may run at once
	 * @param packageDelayMillis the time each package takes
	 */
	public StreamService(String bootstrapServers, int maxRunning, long packageDelayMillis) throws IOException {
		this.bootstrapServers = bootstrapServers;
		this.maxRunning = maxRunning;
		this.packageDelayMillis = packageDelayMillis;
		Properties properties = new Properties();
		properties.put("bootstrap.servers", bootstrapServers);
		admin = Admin.create(properties);
		properties.put("key.serializer", StringSerializer.class.getName());
		properties.put("value.serializer", StringSerializer.class.getName());
		producer = new KafkaProducer<>(properties);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/stream/", this::handle);
		server.start();
	}

	/** @return the base URI of the service */
	public String getBaseUri() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** @return the ID of the stream started last */
	public String getLastStreamId() {
		return lastStreamId;
	}

	/**
	 * Gives a table: its fields with their lengths, in record order, and its rows (field to value).
	 */
	public void putTable(String name, Map<String, Integer> fields, List<Map<String, String>> rows) {
		fieldLengths.put(name, fields);
		tables.put(name, rows);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/api/stream/".length()).split("/");
		String method = exchange.getRequestMethod();
		try {
			if (method.equals("POST") && path.length == 2) {
				JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
				if (streams.values().stream().filter(s -> !s.completed && !s.canceled).count() >= maxRunning) {
					answer(exchange, 503, "{\"message\":\"RFC server busy\"}");
				} else {
					answer(exchange, 200, gson.toJson(start(path[0], path[1].equals("table"), request)));
				}
			} else if (method.equals("GET") && path.length == 2 && path[0].equals("historic") && streams.containsKey(path[1])) {
				answer(exchange, 200, gson.toJson(streams.get(path[1])));
			} else if (method.equals("DELETE") && path.length == 1 && streams.containsKey(path[0])) {
				Stream stream = streams.get(path[0]);
				if (!stream.completed) {
					stream.cancelReason = "Canceled by client";
					stream.canceled = true;
				}
				answer(exchange, 200, "{}");
			} else {
				answer(exchange, 404, "{\"message\":\"Not found\"}");
			}
		} catch (RuntimeException e) {
			answer(exchange, 400, gson.toJson(Map.of("message", String.valueOf(e.getMessage()))));
		}
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private JsonObject start(String connectionId, boolean singleTable, JsonObject request) {
		List<String> from = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		for (String part : request.get("fromClause").getAsString().trim().split("(?i)\\s+(inner\\s+)?join\\s+")) {
			String[] tableAndOn = part.trim().split("(?i)\\s+on\\s+", 2);
			if (!tables.containsKey(tableAndOn[0].trim().toUpperCase())) {
				throw new IllegalArgumentException("Table '" + tableAndOn[0].trim() + "' does not exist");
			}
			from.add(tableAndOn[0].trim().toUpperCase());
			if (tableAndOn.length > 1) {
				conditions.add(tableAndOn[1]);
			}
		}
		if (singleTable && from.size() > 1) {
			throw new IllegalArgumentException("A table stream reads one table");
		}
		if (request.has("whereClause") && !request.get("whereClause").getAsString().isBlank()) {
			conditions.add(request.get("whereClause").getAsString());
		}
		// the joined rows, keyed TABLE~FIELD
		List<Map<String, String>> rows = new ArrayList<>();
		rows.add(new HashMap<>());
		for (String table : from) {
			List<Map<String, String>> joined = new ArrayList<>();
			for (Map<String, String> left : rows) {
				for (Map<String, String> row : tables.get(table)) {
					Map<String, String> next = new HashMap<>(left);
					row.forEach((field, value) -> next.put(table + "~" + field, value));
					joined.add(next);
				}
			}
			rows = joined;
		}
		List<String[]> where = new ArrayList<>();
		for (String condition : conditions.isEmpty() ? new String[0] : String.join(" AND ", conditions).split("(?i)\\s+and\\s+")) {
			Matcher m = CONDITION.matcher(condition);
			if (!m.matches()) {
				throw new IllegalArgumentException("Condition '" + condition.trim() + "' is not supported");
			}
			where.add(new String[] { m.group(1), m.group(2), m.group(4) != null ? "'" + m.group(4) : m.group(3) });
		}
		List<Map<String, String>> selected = new ArrayList<>();
		for (Map<String, String> row : rows) {
			if (where.stream().allMatch(c -> matches(row, c))) {
				selected.add(row);
			}
		}
		int skip = request.has("skipCount") ? request.get("skipCount").getAsInt() : 0;
		int max = request.has("maxRows") && request.get("maxRows").getAsInt() > 0 ? request.get("maxRows").getAsInt() : Integer.MAX_VALUE;
		selected = selected.subList(Math.min(skip, selected.size()), (int) Math.min((long) skip + max, selected.size()));
		// the fields as requested, with their place in the record
		JsonArray fields = request.getAsJsonArray("fields");
		List<String> keys = new ArrayList<>();
		int offset = 0;
		for (JsonElement element : fields) {
			JsonObject field = element.getAsJsonObject();
			String table = field.has("tableName") ? field.get("tableName").getAsString().toUpperCase() : from.get(0);
			String key = table + "~" + field.get("fieldName").getAsString().toUpperCase();
			Integer length = fieldLengths.containsKey(table) ? fieldLengths.get(table).get(key.substring(table.length() + 1)) : null;
			if (length == null) {
				throw new IllegalArgumentException("Field '" + key + "' does not exist");
			}
			keys.add(key);
			field.addProperty("offset", offset);
			field.addProperty("length", length);
			offset += length;
		}
		Stream stream = new Stream();
		stream.id = UUID.randomUUID().toString();
		stream.kafkaTopicName = "stream-" + connectionId;
		int partitions = request.has("kafkaTopicPartitionCount") ? request.get("kafkaTopicPartitionCount").getAsInt() : 1;
		stream.kafkaStartOffsets = offsets(stream.kafkaTopicName, partitions);
		streams.put(stream.id, stream);
		lastStreamId = stream.id;
		int packageSize = request.has("packageSize") && request.get("packageSize").getAsInt() > 0 ? request.get("packageSize").getAsInt() : 1000;
		List<Map<String, String>> data = selected;
		workers.submit(() -> write(stream, data, keys, fields, packageSize));

		JsonObject response = new JsonObject();
		response.addProperty("id", stream.id);
		Map<String, String> kafkaProperties = new LinkedHashMap<>();
		kafkaProperties.put("bootstrap.servers", bootstrapServers);
		kafkaProperties.put("key.deserializer", StringDeserializer.class.getName());
		kafkaProperties.put("value.deserializer", StringDeserializer.class.getName());
		if (request.has("kafkaProperties") && request.get("kafkaProperties").isJsonObject()) {
			request.getAsJsonObject("kafkaProperties").entrySet().forEach(e -> kafkaProperties.put(e.getKey(), e.getValue().getAsString()));
		}
		response.add("kafkaProperties", gson.toJsonTree(kafkaProperties));
		response.addProperty("kafkaTopicName", stream.kafkaTopicName);
		response.add("kafkaStartOffsets", gson.toJsonTree(stream.kafkaStartOffsets));
		response.add("fields", fields);
		return response;
	}

	private static boolean matches(Map<String, String> row, String[] condition) {
		String left = value(row, condition[0]);
		String right = condition[2].startsWith("'") ? condition[2].substring(1) : value(row, condition[2]);
		int compare;
		try {
			compare = Double.compare(Double.parseDouble(left), Double.parseDouble(right));
		} catch (NumberFormatException | NullPointerException e) {
			compare = String.valueOf(left).compareTo(String.valueOf(right));
		}
		switch (condition[1]) {
		case "=": return compare == 0;
		case "<>": return compare != 0;
		case "<": return compare < 0;
		case ">": return compare > 0;
		case "<=": return compare <= 0;
		default: return compare >= 0;
		}
	}

	/** the value of TABLE~FIELD, or of the field of that name in any table */
	private static String value(Map<String, String> row, String name) {
		String key = name.toUpperCase();
		if (row.containsKey(key)) {
			return row.get(key);
		}
		for (Map.Entry<String, String> e : row.entrySet()) {
			if (e.getKey().endsWith("~" + key)) {
				return e.getValue();
			}
		}
		throw new IllegalArgumentException("Field '" + name + "' does not exist");
	}

	/** creates the topic if needed and answers the log end offset of each partition */
	private List<Long> offsets(String topic, int partitions) {
		try {
			if (!admin.listTopics().names().get().contains(topic)) {
				admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
			}
			// a new topic may need a moment before its partitions answer
			Map<TopicPartition, OffsetSpec> specs = new LinkedHashMap<>();
			Map<TopicPartition, ListOffsetsResultInfo> result = null;
			for (int attempt = 1; result == null; attempt++) {
				try {
					specs.clear();
					int count = admin.describeTopics(List.of(topic)).allTopicNames().get().get(topic).partitions().size();
					for (int i = 0; i < count; i++) {
						specs.put(new TopicPartition(topic, i), OffsetSpec.latest());
					}
					result = admin.listOffsets(specs).all().get();
				} catch (ExecutionException e) {
					if (attempt == 50) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			List<Long> offsets = new ArrayList<>();
			for (TopicPartition partition : specs.keySet()) {
				offsets.add(result.get(partition).offset());
			}
			return offsets;
		} catch (Exception e) {
			throw new IllegalStateException("Kafka topic '" + topic + "' not available: " + e.getMessage(), e);
		}
	}

	private void write(Stream stream, List<Map<String, String>> rows, List<String> keys, JsonArray fields, int packageSize) {
		int partitions = stream.kafkaStartOffsets.size();
		try {
			for (int start = 0, number = 0; start < rows.size() && !stream.canceled; start += packageSize, number++) {
				Thread.sleep(packageDelayMillis);
				for (Map<String, String> row : rows.subList(start, Math.min(start + packageSize, rows.size()))) {
					StringBuilder record = new StringBuilder();
					for (int i = 0; i < keys.size(); i++) {
						int length = fields.get(i).getAsJsonObject().get("length").getAsInt();
						String value = row.getOrDefault(keys.get(i), "");
						record.append(String.format("%-" + length + "s", value.length() > length ? value.substring(0, length) : value));
					}
					producer.send(new ProducerRecord<>(stream.kafkaTopicName, number % partitions, stream.id, record.toString()));
				}
			}
			producer.flush();
			if (!stream.canceled) {
				stream.kafkaEndOffsets = offsets(stream.kafkaTopicName, partitions);
				stream.completed = true;
			}
		} catch (Exception e) {
			stream.cancelReason = e.getMessage();
			stream.canceled = true;
		}
	}

	@Override
	public void close() {
		server.stop(0);
		workers.shutdownNow();
		producer.close();
		admin.close();
	}
}
