package org.talend.sap.impl.model.stream;

import java.util.List;

import org.talend.sap.model.stream.ISAPHistoricStream;

/**
 * The state of a data stream as the stream service answers it in JSON.
 */
public class SAPHistoricStream implements ISAPHistoricStream {

	private boolean completed;

	private boolean canceled;

	private String cancelReason;

	private String kafkaTopicName;

	private List<Long> kafkaStartOffsets;

	/** the end offset of each partition, indexed by partition */
	private List<Long> kafkaEndOffsets;

	public boolean isCompleted() {
		return completed;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public String getCancelReason() {
		return cancelReason;
	}

	public String getKafkaTopicName() {
		return kafkaTopicName;
	}

	public List<Long> getKafkaStartOffsets() {
		return kafkaStartOffsets;
	}

	public long getKafkaEndOffset(int partition) {
		return kafkaEndOffsets.get(partition);
	}
}
