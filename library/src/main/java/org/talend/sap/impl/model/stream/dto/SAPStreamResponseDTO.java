package org.talend.sap.impl.model.stream.dto;

import java.util.List;
import java.util.Map;

import org.talend.sap.model.stream.ISAPStreamMetadata;

/**
 * Response of the stream service to a stream request: the stream ID, the Kafka consumer settings,
 * the topic and the start offset of each partition.
 */
public class SAPStreamResponseDTO implements ISAPStreamMetadata {

	private String id;

	private Map<String, String> kafkaProperties;

	private String kafkaTopicName;

	private List<Long> kafkaStartOffsets;

	public String getId() {
		return id;
	}

	public Map<String, String> getKafkaProperties() {
		return kafkaProperties;
	}

	public String getKafkaTopicName() {
		return kafkaTopicName;
	}

	public List<Long> getKafkaStartOffsets() {
		return kafkaStartOffsets;
	}
}
