/*
 * Starts a server-side table or table-join stream from the settings collected in
 * SAPTableJoinDataStreamBuilder and returns a description of it. The two create methods differ
 * only in the stream type given to the builder, which also receives this service. stream fills the
 * field list and options of /CMT/TLND_TABLE_JOIN_STREAM and executes it. It then checks the
 * ET_RETURN messages. Finally, it builds an SAPTableJoinDataStream from the returned stream id,
 * the builder's Kafka and host settings, and the field layout reported in ET_FIELDS.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.stream.SAPTableJoinDataStream;
import org.talend.sap.impl.model.stream.SAPTableJoinDataStreamBuilder;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPStreamType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.stream.ISAPTableDataStream;
import org.talend.sap.model.stream.ISAPTableJoinDataStreamBuilder;
import org.talend.sap.model.table.ISAPTableJoinField;
import org.talend.sap.service.ISAPStreamService;

public class SAPStreamService extends AbstractSAPService implements ISAPStreamService {

	public SAPStreamService(SAPConnection connection) {
		super(connection);
	}

	@Override
	public ISAPTableJoinDataStreamBuilder createTableDataStream() {
		return new SAPTableJoinDataStreamBuilder(this, SAPStreamType.TABLE);
	}

	@Override
	public ISAPTableJoinDataStreamBuilder createTableJoinDataStream() {
		return new SAPTableJoinDataStreamBuilder(this, SAPStreamType.TABLE_JOIN);
	}

	@Override
	public ISAPTableDataStream stream(SAPTableJoinDataStreamBuilder builder) throws SAPException {
		JCoFunction function = getFunction("/CMT/TLND_TABLE_JOIN_STREAM");
		JCoTable fields = function.getImportParameterList().getTable("IT_FIELDS");
		// Each requested field becomes one IT_FIELDS row; its alias is later the key for matching
		// the fields the function returns.
		for (ISAPTableJoinField field : builder.getFields()) {
			fields.appendRow();
			fields.setValue("TABLENAME", field.getTableName());
			fields.setValue("FIELDNAME", field.getFieldName());
			fields.setValue("ALIASNAME", field.getAlias());
		}
		// Optional limits and the where clause are set only when positive or non-empty; otherwise
		// the parameter keeps the function's default.
		if (builder.maxRows() != null && builder.maxRows() > 0) {
			function.getImportParameterList().setValue("IV_ROWCOUNT", builder.maxRows());
		}
		if (builder.skipCount() != null && builder.skipCount() > 0) {
			function.getImportParameterList().setValue("IV_ROWSKIPS", builder.skipCount());
		}
		if (builder.maxStringLength() != null && builder.maxStringLength() > 0) {
			function.getImportParameterList().setValue("IV_MAX_STRING_LENGTH", builder.maxStringLength());
		}
		if (builder.sqlWhere() != null && !builder.sqlWhere().isEmpty()) {
			function.getImportParameterList().setValue("IV_WHERE_CLAUSE", builder.sqlWhere());
		}
		function.getImportParameterList().setValue("IV_FROM_STATEMENT", builder.sqlFrom());
		function.getImportParameterList().setValue("IV_FETCHSIZE", builder.packageSize());
		function.getImportParameterList().setValue("IV_RFC_DESTINATION", builder.programId());
		// The job delay is always sent as 0.
		function.getImportParameterList().setValue("IV_MAX_JOB_DELAY", 0);
		if (builder.threadCount() > 0) {
			function.getImportParameterList().setValue("IV_MAX_THREADS", builder.threadCount());
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).bapiName(function.getName()).tableName(builder.sqlFrom()).build();
		}
		int threadCount = builder.threadCount() > 0 ? builder.threadCount() : 1;
		JCoTable returnTable = function.getExportParameterList().getTable("ET_RETURN");
		for (int i = 0; i < returnTable.getNumRows(); i++) {
			returnTable.setRow(i);
			if (returnTable.getString("TYPE").equals("E")) { // Raise exception
				throw SAPUtil.createExceptionBuilder(new JCoException(returnTable.getInt("NUMBER"), returnTable.getString("MESSAGE")))
						.bapiName(function.getName()).tableName(builder.sqlFrom()).build();
			} else if (returnTable.getString("TYPE").equals("I")) {
				threadCount = Integer.parseInt(returnTable.getString("MESSAGE_V1"));
			}
		}
		SAPTableJoinDataStream stream = new SAPTableJoinDataStream();
		// EV_STREAM_GUID identifies the stream; the timestamp is the local time after the call
		// returned, not a server value.
		stream.setId(function.getExportParameterList().getString("EV_STREAM_GUID"));
		stream.setFields(new LinkedList<>());
		stream.setKafkaStartOffsets(builder.kafkaStartOffsets());
		stream.setKafkaTopicName(builder.kafkaTopicName());
		stream.setPartnerHost(builder.partnerHost());
		stream.setThreadCount(threadCount);
		stream.setTimestamp(new Date());
		stream.setType(builder.getStreamType());
		// Requested fields are keyed by alias; if two share an alias, the later one wins.
		Map<String, ISAPTableJoinField> fieldMap = new HashMap<>();
		for (ISAPTableJoinField field : builder.getFields()) {
			fieldMap.put(field.getAlias(), field);
		}
		// The fields variable is reused for the export table, which gives the server's layout with
		// offsets and lengths.
		fields = function.getExportParameterList().getTable("ET_FIELDS");
		for (int i = 0; i < fields.getNumRows(); i++) {
			fields.setRow(i);
			SAPTableJoinField field = new SAPTableJoinField();
			field.setTableName(fields.getString("TABLENAME"));
			field.setFieldName(fields.getString("FIELDNAME"));
			field.setAlias(fields.getString("ALIASNAME"));
			field.setOffset(fields.getInt("OFFSET"));
			field.setLength(fields.getInt("LENGTH"));
			// The type is derived from the TYPE code together with the length, the internal type
			// from the code alone.
			SAPType type = SAPUtil.getFieldType(fields.getString("TYPE"), field.getLength());
			SAPInternalType internalType = SAPUtil.getInternalFieldType(fields.getString("TYPE"));
			field.setType(type);
			field.setInternalType(internalType);
			// Scale is not read from ET_FIELDS, so it is copied from the requested field with the
			// same alias; each returned alias must match a requested one, or the map lookup
			// returns null.
			field.setScale(fieldMap.get(field.getAlias()).getScale());
			stream.getFields().add(field);
		}
		return stream;
	}

}
