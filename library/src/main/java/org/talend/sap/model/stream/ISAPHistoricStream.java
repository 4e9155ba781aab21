package org.talend.sap.model.stream;

/**
 * The state of a data stream as the stream service records it: completed or canceled, and the end
 * offset of each partition.
 */
public interface ISAPHistoricStream extends ISAPStreamMetadata {

	boolean isCompleted();

	boolean isCanceled();

	String getCancelReason();

	/**
	 * @param partition the partition number
	 * @return the end offset of the partition
	 */
	long getKafkaEndOffset(int partition);
}
