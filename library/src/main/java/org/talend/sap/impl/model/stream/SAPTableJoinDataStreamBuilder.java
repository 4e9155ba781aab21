/*
 * Collects the settings of a table or table-join stream through chained setters that each return
 * this, with same-named getters that read them back. stream() then passes the whole builder to
 * SAPStreamService.stream. Fields are kept in insertion order as SAPTableJoinField objects holding
 * table, field, alias and scale; their offset, length and type stay unset here. packageSize starts
 * at 10,000, threadCount at 0, and the other settings at null.
 */
package org.talend.sap.impl.model.stream;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.impl.service.SAPStreamService;
import org.talend.sap.model.SAPStreamType;
import org.talend.sap.model.stream.ISAPTableDataStream;
import org.talend.sap.model.stream.ISAPTableJoinDataStreamBuilder;
import org.talend.sap.model.table.ISAPTableJoinField;

/**
 * Chainable description of a table or table-join data stream that SAPStreamService starts.
 */
public class SAPTableJoinDataStreamBuilder implements ISAPTableJoinDataStreamBuilder {

	/** the service that starts the stream */
	private final SAPStreamService service;

	/** the stream type */
	private final SAPStreamType streamType;

	/** the fields in insertion order */
	private final List<ISAPTableJoinField> fields = new LinkedList<>();

	/**
	 * The FROM clause is stored as given and returned unchanged by sqlFrom(); nothing here checks
	 * it.
	 */
	private String fromClause;

	private String whereClause;

	/** the limits, null when not set */
	private Integer maxRows;

	/**
	 * Like maxRows, stays null until the chained setter is called.
	 */
	private Integer skipCount;

	private Integer maxStringLength;

	/** the package size, as the table join's default fetch size */
	private int packageSize = 10_000;

	private String programId;

	/**
	 * Stays 0 unless set; the setter stores any int, including zero or negative values.
	 */
	private int threadCount;

	private String kafkaTopicName;

	/**
	 * The caller's list is kept by reference, so later changes to it are seen by this builder.
	 */
	private List<Long> kafkaStartOffsets;

	private String partnerHost;

	/**
	 * Both values are final, so the service and stream type cannot change after construction.
	 */
	public SAPTableJoinDataStreamBuilder(SAPStreamService service, SAPStreamType streamType) {
		this.service = service;
		this.streamType = streamType;
	}

	/**
	 * Delegates with a null scale, which the field then reports from getScale().
	 */
	public ISAPTableJoinDataStreamBuilder addField(String tableName, String fieldName, String alias) {
		return addField(tableName, fieldName, alias, null);
	}

	/**
	 * Each call appends a new field, so a repeated table, field and alias pair is kept twice.
	 */
	public ISAPTableJoinDataStreamBuilder addField(String tableName, String fieldName, String alias, Integer scale) {
		SAPTableJoinField field = new SAPTableJoinField();
		field.setTableName(tableName);
		field.setFieldName(fieldName);
		field.setAlias(alias);
		field.setScale(scale);
		fields.add(field);
		return this;
	}

	/**
	 * Returns the live list, so changes made through it alter the fields this builder hands to the
	 * service.
	 */
	public List<ISAPTableJoinField> getFields() {
		return fields;
	}

	public SAPStreamType getStreamType() {
		return streamType;
	}

	public String sqlFrom() {
		return fromClause;
	}

	public ISAPTableJoinDataStreamBuilder sqlFrom(String fromClause) {
		this.fromClause = fromClause;
		return this;
	}

	public String sqlWhere() {
		return whereClause;
	}

	public ISAPTableJoinDataStreamBuilder sqlWhere(String whereClause) {
		this.whereClause = whereClause;
		return this;
	}

	public Integer maxRows() {
		return maxRows;
	}

	public ISAPTableJoinDataStreamBuilder maxRows(Integer maxRows) {
		this.maxRows = maxRows;
		return this;
	}

	public Integer skipCount() {
		return skipCount;
	}

	public ISAPTableJoinDataStreamBuilder skipCount(Integer skipCount) {
		this.skipCount = skipCount;
		return this;
	}

	public Integer maxStringLength() {
		return maxStringLength;
	}

	public ISAPTableJoinDataStreamBuilder maxStringLength(Integer maxStringLength) {
		this.maxStringLength = maxStringLength;
		return this;
	}

	public int packageSize() {
		return packageSize;
	}

	/**
	 * Overrides the 10,000 default and stores the value without a range check.
	 */
	public ISAPTableJoinDataStreamBuilder packageSize(int packageSize) {
		this.packageSize = packageSize;
		return this;
	}

	public String programId() {
		return programId;
	}

	public ISAPTableJoinDataStreamBuilder programId(String programId) {
		this.programId = programId;
		return this;
	}

	public int threadCount() {
		return threadCount;
	}

	public ISAPTableJoinDataStreamBuilder threadCount(int threadCount) {
		this.threadCount = threadCount;
		return this;
	}

	public String kafkaTopicName() {
		return kafkaTopicName;
	}

	public ISAPTableJoinDataStreamBuilder kafkaTopicName(String kafkaTopicName) {
		this.kafkaTopicName = kafkaTopicName;
		return this;
	}

	public List<Long> kafkaStartOffsets() {
		return kafkaStartOffsets;
	}

	public ISAPTableJoinDataStreamBuilder kafkaStartOffsets(List<Long> kafkaStartOffsets) {
		this.kafkaStartOffsets = kafkaStartOffsets;
		return this;
	}

	public String partnerHost() {
		return partnerHost;
	}

	public ISAPTableJoinDataStreamBuilder partnerHost(String partnerHost) {
		this.partnerHost = partnerHost;
		return this;
	}

	/**
	 * Each call hands the current settings to the service again, and no result is cached here.
	 */
	public ISAPTableDataStream stream() throws SAPException {
		return service.stream(this);
	}
}
