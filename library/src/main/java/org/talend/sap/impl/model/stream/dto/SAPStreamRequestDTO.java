/*
 * Holds settings shared by stream requests: Kafka properties, a topic partition count, a package
 * size and a thread count. Each has a plain getter and setter with no checks.
 */
package org.talend.sap.impl.model.stream.dto;

import java.util.HashMap;
import java.util.Map;

public class SAPStreamRequestDTO {

	/**
	 * Starts as an empty map, so callers can add entries through the getter. The getter returns
	 * this same map, and the setter replaces it by reference, null included.
	 */
	private Map<String, String> kafkaProperties = new HashMap<String, String>();

	private Integer kafkaTopicPartitionCount;

	private Integer packageSize;

	private Integer threadCount;

	public Map<String, String> getKafkaProperties() {
		return kafkaProperties;
	}

	public Integer getKafkaTopicPartitionCount() {
		return kafkaTopicPartitionCount;
	}

	public Integer getPackageSize() {
		return packageSize;
	}

	public Integer getThreadCount() {
		return threadCount;
	}

	public void setKafkaProperties(Map<String, String> kafkaProperties) {
		this.kafkaProperties = kafkaProperties;
	}

	public void setKafkaTopicPartitionCount(Integer kafkaTopicPartitionCount) {
		this.kafkaTopicPartitionCount = kafkaTopicPartitionCount;
	}

	public void setPackageSize(Integer packageSize) {
		this.packageSize = packageSize;
	}

	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}



}
