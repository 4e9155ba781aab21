package org.talend.sap.model.stream;

import java.util.List;

/**
 * Where the records of a data stream are found: the Kafka topic and, per partition, the start
 * offset.
 */
public interface ISAPStreamMetadata {

	/**
	 * @return the start offset of each partition, indexed by partition
	 */
	List<Long> getKafkaStartOffsets();

	/**
	 * @return the Kafka topic name
	 */
	String getKafkaTopicName();
}
