package org.talend.sap.model.stream;

import java.util.List;

import org.talend.sap.exception.SAPException;

/**
 * Chained description of a table or table-join data stream: the fields with table name and alias,
 * the FROM and WHERE clauses, the limits, the RFC server program that receives the packages and the
 * Kafka topic they go to. stream starts it in SAP.
 */
public interface ISAPTableJoinDataStreamBuilder {

	/**
	 * Adds a field to the stream.
	 * 
	 * @param tableName SAP source table name
	 * @param fieldName field name
	 * @param alias alias name of the field in each record
	 * @return Self reference.
	 */
	ISAPTableJoinDataStreamBuilder addField(String tableName, String fieldName, String alias);

	/**
	 * Adds a field with its decimal scale to the stream.
	 * 
	 * @param tableName SAP source table name
	 * @param fieldName field name
	 * @param alias alias name of the field in each record
	 * @param scale decimal scale of the field
	 * @return Self reference.
	 */
	ISAPTableJoinDataStreamBuilder addField(String tableName, String fieldName, String alias, Integer scale);

	ISAPTableJoinDataStreamBuilder sqlFrom(String fromClause);

	ISAPTableJoinDataStreamBuilder sqlWhere(String whereClause);

	ISAPTableJoinDataStreamBuilder maxRows(Integer maxRows);

	ISAPTableJoinDataStreamBuilder skipCount(Integer skipCount);

	ISAPTableJoinDataStreamBuilder maxStringLength(Integer maxStringLength);

	ISAPTableJoinDataStreamBuilder packageSize(int packageSize);

	/**
	 * @param programId program ID of the RFC server that receives the packages
	 * @return Self reference.
	 */
	ISAPTableJoinDataStreamBuilder programId(String programId);

	/**
	 * @param threadCount number of threads, 0 or less lets SAP use one
	 * @return Self reference.
	 */
	ISAPTableJoinDataStreamBuilder threadCount(int threadCount);

	ISAPTableJoinDataStreamBuilder kafkaTopicName(String kafkaTopicName);

	ISAPTableJoinDataStreamBuilder kafkaStartOffsets(List<Long> kafkaStartOffsets);

	ISAPTableJoinDataStreamBuilder partnerHost(String partnerHost);

	/**
	 * Starts the stream in SAP.
	 * 
	 * @return the started stream
	 * @throws SAPException when SAP refuses to start the stream
	 */
	ISAPTableDataStream stream() throws SAPException;
}
