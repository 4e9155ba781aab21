/*
 * Sends table or table-join requests as JSON to a stream service, retrying while it answers 503,
 * and turns each response into a Kafka consumer that is assigned to the response's topic
 * partitions and moved to their start offsets. A field layout built from the response is passed
 * with the consumer to SAPStreamData and SAPStreamDataAccess. While reading, SAPStreamData calls
 * back into this client: getHistoricById to learn whether the stream has completed or been
 * canceled, and cancel to delete the stream once waiting for data has timed out. All requests
 * share one HTTP client until close(). Failures are logged and rethrown as unchecked exceptions.
 */
package org.talend.sap.impl.service.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.IGenericDataAccess;
import org.talend.sap.impl.internal.GenericDataLayout;
import org.talend.sap.impl.model.stream.SAPHistoricStream;
import org.talend.sap.impl.model.stream.dto.SAPTableDataRequestDTO;
import org.talend.sap.impl.model.stream.dto.SAPTableJoinDataDTO;
import org.talend.sap.impl.model.stream.dto.SAPTableJoinDataRequestDTO;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.stream.ISAPHistoricStream;
import org.talend.sap.model.stream.ISAPStreamMetadata;
import org.talend.sap.model.table.ISAPTableJoinField;

/**
 * REST client for the stream service; table requests return data read from the Kafka topic named
 * in the response.
 */
public class SAPStreamServiceClient implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAPStreamServiceClient.class);

    /**
     * Placeholders are filled with String.replace, so the ID goes into the path exactly as given,
     * with no URL encoding.
     */
    private static final String URI_METRICS = "/api/stream/historic/{id}";
    private static final String URI_STREAM = "/api/stream/{id}";
    private static final String URI_TABLE_DATA = "/api/stream/{connectionId}/table";
    private static final String URI_TABLE_JOIN_DATA = "/api/stream/{connectionId}/table-join";

    /**
     * Defaults give up to 4 POST attempts and 45 s of waiting on repeated 503s.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Seconds to sleep before each new POST attempt after a 503.
     */
    private static final int RETRY_TIMEOUT = 15;

    /**
     * Default limit, in milliseconds, that SAPStreamData waits without new records before it
     * cancels the stream.
     */
    private static final long MAX_TIME_TO_WAIT_FOR_MORE_DATA = 60000L;

    private final String baseUri;
    private final int retryCount;
    private final int retryTimeout;
    private final long maxTimeToWaitForMoreData;

    /**
     * Writes request bodies and reads response bodies, both with the date format set in the
     * constructor.
     */
    private final Gson gson;
    private final CloseableHttpClient httpClient;

    /**
     * Fields are keyed by alias; offset and length locate each field's value within a record
     * string.
     */
    protected static IGenericDataLayout<ISAPTableJoinField> getDataLayout(List<SAPTableJoinField> fields) {
        GenericDataLayout<ISAPTableJoinField> dataLayout = new GenericDataLayout<>(fields.size());
        // The offset and length are copied from the response as they are, so a record string must
        // match what the server sent.
        for (SAPTableJoinField field : fields) {
            dataLayout.putField(field.getAlias(), field);
            dataLayout.putOffset(field.getAlias(), field.getOffset());
            dataLayout.putLength(field.getAlias(), field.getLength());
        }
        return dataLayout;
    }

    /**
     * Uses 3 retries, 15 s between attempts and a 60000 ms wait limit for stream data.
     */
    public SAPStreamServiceClient(String baseUri) {
        this(baseUri, RETRY_COUNT, RETRY_TIMEOUT, MAX_TIME_TO_WAIT_FOR_MORE_DATA);
    }

    /**
     * retryCount is the number of extra POST attempts after a 503. With 0 there is a single
     * attempt, and read turns a 503 from it into an exception.
     */
    public SAPStreamServiceClient(String baseUri, int retryCount, int retryTimeout, long maxTimeToWaitForMoreData) {
        this.baseUri = baseUri;
        this.retryCount = retryCount;
        this.retryTimeout = retryTimeout;
        this.maxTimeToWaitForMoreData = maxTimeToWaitForMoreData;
        // Dates are serialized with millisecond precision and a numeric zone offset.
        this.gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();
        // One HTTP client serves all requests until close().
        this.httpClient = HttpClients.createDefault();
    }

    /**
     * A non-2xx status or an I/O failure in executeDelete throws, so the second log line is
     * written only after the server has accepted the delete.
     */
    public void cancel(String id) {
        LOGGER.info("Canceling data stream with ID '{}'..", id);
        executeDelete(URI_STREAM.replace("{id}", id));
        LOGGER.info("Data stream with ID '{}' canceled", id);
    }

    /**
     * SAPStreamData calls this after every Kafka poll, so each poll also costs one GET request.
     */
    public ISAPHistoricStream getHistoricById(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Data stream ID must not be null");
        }
        if (id.isEmpty()) {
            throw new IllegalArgumentException("Data stream ID must not be empty");
        }
        return executeGet(URI_METRICS.replace("{id}", id), SAPHistoricStream.class);
    }

    public IGenericDataAccess requestTableData(String connectionId, SAPTableDataRequestDTO tableDataRequest)
            throws IOException {
        // STRING and RAW values are trimmed by default.
        return requestTableData(connectionId, tableDataRequest, true);
    }

    public IGenericDataAccess requestTableData(String connectionId, SAPTableDataRequestDTO tableDataRequest,
            boolean trim) throws IOException {
        if (tableDataRequest == null) {
            throw new IllegalArgumentException("Table data request must not be null");
        }
        String path = URI_TABLE_DATA.replace("{connectionId}", connectionId);
        LOGGER.info("Requesting table data..");
        // Blocks through any 503 retries. With the defaults, a busy server can hold this call for
        // 45 s of sleeping before the fourth answer is read.
        SAPTableJoinDataDTO tableData = executePost(path, tableDataRequest, SAPTableJoinDataDTO.class, retryCount);
        LOGGER.info("Consuming data stream with ID '{}'", tableData.getId());
        Properties properties = new Properties();
        // Consumer settings come from the server response.
        for (Map.Entry<String, String> property : tableData.getKafkaProperties().entrySet()) {
            properties.setProperty(property.getKey(), property.getValue());
        }
        Consumer<String, String> consumer = new KafkaConsumer<>(properties);
        // The consumer must be positioned before SAPStreamData polls; it is closed by
        // SAPStreamData when the stream ends, is canceled or times out.
        assignAndSeek(consumer, tableData);
        // The layout comes from the response, not the request, so aliases, offsets and lengths
        // follow what the server sent.
        IGenericDataLayout<ISAPTableJoinField> dataLayout = getDataLayout(tableData.getFields());
        SAPStreamData data =
                new SAPStreamData(this, tableData.getId(), consumer, maxTimeToWaitForMoreData, dataLayout);
        data.setTrim(trim);
        // This client must stay open while the data is read, because SAPStreamData sends
        // getHistoricById and cancel through it.
        return new SAPStreamDataAccess(this, tableData.getId(), data, dataLayout);
    }

    public IGenericDataAccess requestTableJoinData(String connectionId, SAPTableJoinDataRequestDTO tableJoinDataRequest)
            throws IOException {
        return requestTableJoinData(connectionId, tableJoinDataRequest, true);
    }

    /**
     * Follows the same steps as requestTableData; only the POST path and the request type differ.
     */
    public IGenericDataAccess requestTableJoinData(String connectionId, SAPTableJoinDataRequestDTO tableJoinDataRequest,
            boolean trim) {
        if (tableJoinDataRequest == null) {
            throw new IllegalArgumentException("Table join data request must not be null");
        }
        String path = URI_TABLE_JOIN_DATA.replace("{connectionId}", connectionId);
        LOGGER.info("Requesting table join data..");
        SAPTableJoinDataDTO tableData = executePost(path, tableJoinDataRequest, SAPTableJoinDataDTO.class, retryCount);
        LOGGER.info("Consuming data stream with ID '{}'", tableData.getId());
        Properties properties = new Properties();
        for (Map.Entry<String, String> property : tableData.getKafkaProperties().entrySet()) {
            properties.setProperty(property.getKey(), property.getValue());
        }
        Consumer<String, String> consumer = new KafkaConsumer<>(properties);
        assignAndSeek(consumer, tableData);
        IGenericDataLayout<ISAPTableJoinField> dataLayout = getDataLayout(tableData.getFields());
        SAPStreamData data =
                new SAPStreamData(this, tableData.getId(), consumer, maxTimeToWaitForMoreData, dataLayout);
        data.setTrim(trim);
        return new SAPStreamDataAccess(this, tableData.getId(), data, dataLayout);
    }

    /**
     * The start offset list gives both the number of partitions and where each one is read from.
     * An empty list assigns no partitions.
     */
    protected void assignAndSeek(Consumer<String, String> consumer, ISAPStreamMetadata metadata) {
        // Partitions are numbered 0 to n-1, and start offset list entry i belongs to partition i.
        int partitionCount = metadata.getKafkaStartOffsets().size();
        List<TopicPartition> partitions = new ArrayList<>(partitionCount);
        for (int i = 0; i < partitionCount; i++) {
            partitions.add(new TopicPartition(metadata.getKafkaTopicName(), i));
        }
        LOGGER.info("Consuming data of topic '{}' from offsets {}", metadata.getKafkaTopicName(),
                metadata.getKafkaStartOffsets());
        // Manual assignment, so no consumer group rebalancing takes place and seek applies at
        // once.
        consumer.assign(partitions);
        for (int i = 0; i < partitionCount; i++) {
            // For example, start offsets [100, 0] move partition 0 to offset 100 and partition 1
            // to offset 0, and the next poll reads from there.
            consumer.seek(partitions.get(i), metadata.getKafkaStartOffsets().get(i));
        }
    }

    protected void executeDelete(String path) {
        // Paths begin with '/', so baseUri is expected without a trailing slash.
        String uri = new StringBuilder(baseUri.length() + path.length()).append(baseUri).append(path).toString();
        HttpDelete httpDelete = new HttpDelete(uri);
        try {
            // The response is closed by hand once its status has been read. A null response skips
            // the status check and counts as success.
            CloseableHttpResponse response = httpClient.execute(httpDelete);
            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                response.close();
                // Any 2xx status counts as success, so 204 with no body is accepted.
                if (statusCode < 200 || statusCode > 299) {
                    // Because this is thrown outside the IOException catch, it reaches the caller
                    // without the error log line.
                    throw new RuntimeException(String.format("DELETE request failed with status code %d", statusCode));
                }
            }
        } catch (IOException e) {
            LOGGER.error("DELETE request on URI '{}{}' failed: {}", baseUri, path, e.getMessage());
            throw new RuntimeException("DELETE request failed", e);
        }
    }

    /**
     * Unlike POST, a GET is sent once with no retry on 503; read throws for any status other than
     * 200.
     */
    protected <T> T executeGet(String path, Class<T> responseType) {
        String uri = new StringBuilder(baseUri.length() + path.length()).append(baseUri).append(path).toString();
        HttpGet httpGet = new HttpGet(uri);
        httpGet.setHeader("Content-Type", "application/json");
        // The try-with-resources closes the response after read has buffered and parsed its body.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            return read(response, responseType);
        } catch (IOException e) {
            LOGGER.error("GET request on URI '{}{}' failed: {}", baseUri, path, e.getMessage());
            throw new RuntimeException("GET request failed", e);
        }
    }

    /**
     * Only a 503 is retried, after sleeping retryTimeout seconds; any other status, or a 503 with
     * no retries left, is passed to read, which throws unless the status is 200.
     */
    protected <T> T executePost(String path, Object request, Class<T> responseType, int retryCount) {
        // Each retry calls this method again, so the request is serialized anew on every attempt.
        String json = gson.toJson(request);
        String uri = new StringBuilder(baseUri.length() + path.length()).append(baseUri).append(path).toString();
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setHeader("Content-Type", "application/json");
        httpPost.setEntity(new StringEntity(json, "UTF-8"));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // For example, with retryCount 3, three 503s in a row lead to retries with 2, 1 and 0
            // left, and the fourth response is read whatever its status.
            if (statusCode != 503 || retryCount < 1) {
                return read(response, responseType);
            }
        } catch (IOException e) {
            LOGGER.error("POST request on URI '{}{}' failed: {}", baseUri, path, e.getMessage());
            throw new RuntimeException("POST request failed", e);
        }
        // server busy: the response is already closed before waiting and retrying
        try {
            LOGGER.info("RFC server currently busy - next request attempt in {}s", retryTimeout);
            TimeUnit.SECONDS.sleep(retryTimeout);
            // The recursion goes at most retryCount calls deep.
            return executePost(path, request, responseType, retryCount - 1);
        } catch (InterruptedException e) {
            LOGGER.error("POST request retry failed: {}", e.getMessage());
            throw new RuntimeException("POST request retry failed", e);
        }
    }

    /**
     * The body stream is not closed here; closing the response in the caller releases it.
     */
    protected <T> T read(CloseableHttpResponse response, Class<T> responseType) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole body is buffered so it can be logged and put in the exception on a non-200
        // status.
        InputStream is = response.getEntity().getContent();
        int l = 0;
        byte[] b = new byte[1024];
        // Copies 1024 bytes at a time until read returns -1 at the end of the stream.
        while ((l = is.read(b)) != -1) {
            baos.write(b, 0, l);
        }
        int statusCode = response.getStatusLine().getStatusCode();
        // Only exactly 200 succeeds, so 201 or 204 also throw, with the body in the message.
        if (statusCode != 200) {
            String body = baos.toString("UTF-8");
            LOGGER.error("Request failed with status code {}: {}", statusCode, body);
            throw new RuntimeException(String.format("Request failed with status code %d: %s", statusCode, body));
        }
        try {
            return gson.fromJson(baos.toString("UTF-8"), responseType);
        } catch (IOException e) {
            LOGGER.error("JSON response could not be deserialized: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Closes only the HTTP client. The Kafka consumers created by the request methods are closed
     * by their SAPStreamData.
     */
    @Override
    public void close() {
        try {
            // A failure here is logged, not thrown.
            httpClient.close();
        } catch (IOException e) {
            LOGGER.error("HTTP client could not be closed correctly", e);
        }
    }

}
