package org.talend.sap.impl.model.stream;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPStreamType;
import org.talend.sap.model.stream.ISAPTableDataStream;
import org.talend.sap.model.table.ISAPTableJoinField;

/**
 * A data stream started by SAPStreamService: the GUID and fields SAP answers, the Kafka settings
 * and partner host of the builder.
 */
public class SAPTableJoinDataStream implements ISAPTableDataStream {

	/** the stream GUID */
	private String id;

	/** the fields with offset and length in each record */
	private List<ISAPTableJoinField> fields;

	private List<Long> kafkaStartOffsets;

	private String kafkaTopicName;

	private String partnerHost;

	private int threadCount;

	/** the local time at which the stream was started */
	private Date timestamp;

	private SAPStreamType type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<ISAPTableJoinField> getFields() {
		return fields;
	}

	public void setFields(List<ISAPTableJoinField> fields) {
		this.fields = fields;
	}

	public List<Long> getKafkaStartOffsets() {
		return kafkaStartOffsets;
	}

	public void setKafkaStartOffsets(List<Long> kafkaStartOffsets) {
		this.kafkaStartOffsets = kafkaStartOffsets;
	}

	public String getKafkaTopicName() {
		return kafkaTopicName;
	}

	public void setKafkaTopicName(String kafkaTopicName) {
		this.kafkaTopicName = kafkaTopicName;
	}

	public String getPartnerHost() {
		return partnerHost;
	}

	public void setPartnerHost(String partnerHost) {
		this.partnerHost = partnerHost;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public SAPStreamType getType() {
		return type;
	}

	public void setType(SAPStreamType type) {
		this.type = type;
	}
}
