/*
 * Reads the rows of one server-side data stream from a Kafka consumer and exposes each row's
 * fields as strings. Each call to hasMore drops the previous row, then looks for the next record
 * whose key matches the stream ID, polling when the buffer runs out. It stops when the server
 * reports the stream complete and every partition has been read to its end offset. Each matched
 * record is a fixed-width string that is cut into fields by offset and length from the layout. The
 * consumer is closed when the stream ends or fails.
 */
package org.talend.sap.impl.service.client;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.stream.ISAPHistoricStream;
import org.talend.sap.model.table.ISAPTableJoinField;

public class SAPStreamData implements IGenericData {

    private final SAPStreamServiceClient client;
    private final IGenericDataLayout<ISAPTableJoinField> dataLayout;
    private final Map<String, String> values;
    private boolean trim;
    private final Consumer<String, String> consumer;
    private final Duration consumerTimeout;
    private final String id;
    private final long maxTimeToWaitForMoreData;

    private Iterator<ConsumerRecord<String, String>> records;

    public SAPStreamData(SAPStreamServiceClient client, String id, Consumer<String, String> consumer,
            long maxTimeToWaitForMoreData, IGenericDataLayout<ISAPTableJoinField> dataLayout) {
        this.client = client;
        this.trim = true;
        this.consumer = consumer;
        // Each poll waits at most 3 seconds, which also sets the step used to measure the total
        // wait.
        this.consumerTimeout = Duration.ofMillis(3000);
        this.id = id;
        this.maxTimeToWaitForMoreData = maxTimeToWaitForMoreData;
        this.dataLayout = dataLayout;
        // Starts empty so that the first hasMore goes straight to polling.
        this.records = Collections.emptyIterator();
        // Sized to the field count with load factor 1, so a row with every field set fits without
        // rehashing.
        this.values = new HashMap<>(dataLayout.getFieldCount(), 1);
    }

    @Override
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    @Override
    public String getValue(String fieldName) {
        return values.get(fieldName);
    }

    @Override
    public Map<String, String> getValues() {
        // The live map is returned, and the next hasMore clears it.
        return values;
    }

    @Override
    public boolean hasMore() {
        // Fields left out by prepare stay absent rather than keeping the previous row's value.
        values.clear();
        while (records.hasNext()) {
            ConsumerRecord<String, String> record = records.next();
            // Records with other keys are skipped, because the topic may carry other streams'
            // rows.
            if (record.key().equals(id)) {
                prepare(record.value());
                return true;
            }
        }
        int pollCount = 0;
        while (!records.hasNext()) {
            // For example, with a 10000 ms limit the checks see 0, 3000, 6000 and 9000, and then
            // 12000, so the stream is canceled after four empty polls.
            if ((pollCount * consumerTimeout.toMillis()) >= maxTimeToWaitForMoreData) {
                client.cancel(id);
                consumer.close();
                throw new RuntimeException(String.format(
                        "Client canceled data stream with ID '%s': no more records after %d milliseconds", id,
                        maxTimeToWaitForMoreData));
            }
            records = consumer.poll(consumerTimeout).iterator();
            ISAPHistoricStream historicStream = client.getHistoricById(id);
            if (!records.hasNext() && isCompleted(historicStream)) {
                consumer.close();
                return false;
            }
            // This check runs even when the poll returned records, so a cancel stops reading at
            // once.
            if (historicStream.isCanceled()) {
                consumer.close();
                throw new RuntimeException(String.format("Data stream with ID '%s' has been canceled: %s", id,
                        historicStream.getCancelReason()));
            }
            pollCount++;
        }
        // The new batch may hold only other streams' records, so the scan starts again with
        // pollCount reset.
        return hasMore();
    }

    /**
     * Complete when the server says so and every partition's next read position has reached its
     * end offset (Kafka's, the offset after the last record), e.g. end 100 needs position 100.
     */
    protected boolean isCompleted(ISAPHistoricStream historicStream) {
        if (!historicStream.isCompleted()) {
            return false;
        }
        // Partitions are taken as numbered 0 to n-1, where n is the number of start offsets.
        for (int i = 0; i < historicStream.getKafkaStartOffsets().size(); i++) {
            long position = consumer.position(new TopicPartition(historicStream.getKafkaTopicName(), i));
            if (position < historicStream.getKafkaEndOffset(i)) {
                return false;
            }
        }
        return true;
    }

    protected void prepare(String data) {
        for (ISAPTableJoinField field : dataLayout) {
            String value;
            // Only STRING and RAW fields follow the trim flag, and other types use the
            // two-argument extract.
            if (field.getType() == SAPType.STRING || field.getType() == SAPType.RAW) {
                value = SAPUtil.extractFieldData(data, dataLayout.getFieldOffset(field.getAlias()),
                        dataLayout.getFieldLength(field.getAlias()), trim);
            } else {
                value = SAPUtil.extractFieldData(data, dataLayout.getFieldOffset(field.getAlias()),
                        dataLayout.getFieldLength(field.getAlias()));
            }
            // Null or empty values, and DATE values that SAPUtil counts as empty, are not stored,
            // so hasValue reports false for them.
            if (value != null && !value.isEmpty()) {
                if (field.getType() == SAPType.DATE) {
                    if (!SAPUtil.isEmptyDate(value)) {
                        values.put(field.getAlias(), value);
                    }
                } else {
                    values.put(field.getAlias(), value);
                }
            }
        }
    }

    @Override
    public boolean hasValue(String fieldName) {
        return values.containsKey(fieldName);
    }

}
