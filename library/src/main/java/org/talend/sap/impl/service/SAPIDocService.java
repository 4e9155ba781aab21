/*
 * Pushes one or more IDocs into SAP by filling the control and data record tables of the
 * IDOC_INBOUND_ASYNCHRONOUS function and executing it once for the whole batch. Each IDoc supplies
 * a flat char array. Control-record fields are copied out of it at offsets and lengths taken from
 * SAPIDocControlRecord. Data-record fields are copied at the iterator's current position plus the
 * SAPIDocDataRecord offset. For each IDoc, one control row is appended, followed by one data row
 * per iterator record, so rows follow the list order. A JCoException from the call becomes an
 * SAPException carrying the function name.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDoc;
import org.talend.sap.idoc.ISAPIDocIterator;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.SAPIDocUtil;
import org.talend.sap.impl.idoc.record.SAPIDocControlRecord;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;
import org.talend.sap.service.ISAPIDocService;

public class SAPIDocService extends AbstractSAPService implements ISAPIDocService {

	public SAPIDocService(SAPConnection connection) {
		super(connection);
	}

	@Override
	public void send(ISAPIDoc idoc) throws SAPException {
		// A null IDoc is rejected here, because the single-element list built below would pass the
		// list check and only fail later inside append at idoc.array().
		if (idoc == null) {
			throw new IllegalArgumentException("The given IDOC is null.");
		}
		// Delegates to the list variant, so a single IDoc is sent as a batch of one through the
		// same function call.
		send(Collections.singletonList(idoc));
	}

	@Override
	public void send(List<ISAPIDoc> idocList) throws SAPException {
		// Empty input is refused before any function lookup, so the remote function is never
		// executed with empty tables.
		if (idocList == null || idocList.isEmpty()) {
			throw new IllegalArgumentException("The given IDOC list is null or empty.");
		}
		// Both tables belong to this one function instance, so every IDoc in the list is
		// accumulated into a single request and sent by a single execution.
		JCoFunction function = getFunction("IDOC_INBOUND_ASYNCHRONOUS");
		JCoTable controlRecordTable = function.getTableParameterList().getTable("IDOC_CONTROL_REC_40");
		JCoTable dataRecordTable = function.getTableParameterList().getTable("IDOC_DATA_REC_40");
		for (ISAPIDoc idoc : idocList) {
			append(controlRecordTable, dataRecordTable, idoc);
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			// Only JCo errors are wrapped here; the function name is attached so the resulting
			// SAPException shows which remote call failed.
			throw SAPUtil.createExceptionBuilder(e).bapiName(function.getName()).build();
		}
	}

	/**
	 * Fills both tables for one IDoc: the control row is written first, then its data rows.
	 */
	protected void append(JCoTable controlRecordTable, JCoTable dataRecordTable, ISAPIDoc idoc) {
		appendControlRecord(controlRecordTable, idoc);
		appendDataRecords(dataRecordTable, idoc);
	}

	protected void appendControlRecord(JCoTable controlRecordTable, ISAPIDoc idoc) {
		// appendRow moves the table cursor to the new row, so every set call below writes into
		// this IDoc's control row.
		controlRecordTable.appendRow();
		char[] array = idoc.array();
		set(controlRecordTable, array, SAPIDocControlRecord.TABLE_STRUCTURE);
		set(controlRecordTable, array, SAPIDocControlRecord.CLIENT);
		set(controlRecordTable, array, SAPIDocControlRecord.DOCUMENT_NUMBER);
		set(controlRecordTable, array, SAPIDocControlRecord.DOCUMENT_RELEASE);
		set(controlRecordTable, array, SAPIDocControlRecord.STATUS);
		set(controlRecordTable, array, SAPIDocControlRecord.DIRECTION);
		set(controlRecordTable, array, SAPIDocControlRecord.OUTPUT_MODE);
		set(controlRecordTable, array, SAPIDocControlRecord.EXPRESS);
		set(controlRecordTable, array, SAPIDocControlRecord.TEST_FLAG);
		set(controlRecordTable, array, SAPIDocControlRecord.TYPE);
		set(controlRecordTable, array, SAPIDocControlRecord.EXTENSION);
		set(controlRecordTable, array, SAPIDocControlRecord.MESSAGE_TYPE);
		set(controlRecordTable, array, SAPIDocControlRecord.MESSAGE_CODE);
		set(controlRecordTable, array, SAPIDocControlRecord.MESSAGE_FUNCTION);
		set(controlRecordTable, array, SAPIDocControlRecord.STANDARD_FLAG);
		set(controlRecordTable, array, SAPIDocControlRecord.STANDARD_VERSION);
		set(controlRecordTable, array, SAPIDocControlRecord.STANDARD_MESSAGE_TYPE);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_PORT);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_PARTNER_TYPE);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_PARTNER_FUNCTION);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_PARTNER_NUMBER);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_ADDRESS);
		set(controlRecordTable, array, SAPIDocControlRecord.SENDER_ADDRESS_LOGICAL);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_PORT);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_PARTNER_TYPE);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_PARTNER_FUNCTION);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_PARTNER_NUMBER);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_ADDRESS);
		set(controlRecordTable, array, SAPIDocControlRecord.RECEIVER_ADDRESS_LOGICAL);
		// Creation date and time come from the Date object rather than the char array; when it is
		// null, both fields are left unset on the new row.
		Date creationTime = idoc.getCreationDateTime();
		if (creationTime != null) { // Set creation date time
			setDate(controlRecordTable, SAPIDocControlRecord.CREATION_DATE, creationTime);
			setDate(controlRecordTable, SAPIDocControlRecord.CREATION_TIME, creationTime);
		}
		set(controlRecordTable, array, SAPIDocControlRecord.EDI_INTERCHANGE);
		set(controlRecordTable, array, SAPIDocControlRecord.EDI_MESSAGE_GROUP);
		set(controlRecordTable, array, SAPIDocControlRecord.EDI_MESSAGE);
		set(controlRecordTable, array, SAPIDocControlRecord.ARCHIVE_KEY);
		set(controlRecordTable, array, SAPIDocControlRecord.SERIAL);
	}

	/**
	 * Uses do-while, so the iterator's initial record is always written and at least one data row
	 * is appended per IDoc; nextRecord then advances until it returns false.
	 */
	protected void appendDataRecords(JCoTable dataRecordTable, ISAPIDoc idoc) {
		char[] array = idoc.array();
		ISAPIDocIterator i = idoc.iterator();
		do {
			dataRecordTable.appendRow();
			// position is the record's start index in the IDoc's char array, and each field is
			// read from position plus its offset; for example, position 200 and an offset of 30
			// read from index 230 for the field's length.
			int position = i.position();
			set(dataRecordTable, array, SAPIDocDataRecord.SEGMENT_NAME, position);
			set(dataRecordTable, array, SAPIDocDataRecord.CLIENT, position);
			set(dataRecordTable, array, SAPIDocDataRecord.DOCUMENT_NUMBER, position);
			set(dataRecordTable, array, SAPIDocDataRecord.SEGMENT_NUMBER, position);
			set(dataRecordTable, array, SAPIDocDataRecord.PARENT_SEGMENT_NUMBER, position);
			set(dataRecordTable, array, SAPIDocDataRecord.HIERARCHY_LEVEL, position);
			// Application data is padded to the full length of the field
			char[] sdata = SAPIDocUtil.copyAndPad(new char[SAPIDocDataRecord.APPLICATION_DATA.length()], i.getApplicationData().toString());
			// Unlike the other data fields, application data comes from the iterator rather than
			// from a slice of the shared array.
			dataRecordTable.setValue(SAPIDocDataRecord.APPLICATION_DATA.fieldName(), sdata);
		} while (i.nextRecord());
	}

	protected void set(JCoTable table, char[] array, SAPIDocControlRecord recordField) {
		// Control fields use the offset directly, since the control record is read without a
		// record position.
		table.setValue(recordField.fieldName(), array, recordField.offset(), recordField.length());
	}

	protected void set(JCoTable table, char[] array, SAPIDocDataRecord recordField, int position) {
		table.setValue(recordField.fieldName(), array, position + recordField.offset(), recordField.length());
	}

	/**
	 * The same Date is passed for both the date and the time field; the JCo field's type decides
	 * which part is stored.
	 */
	protected void setDate(JCoTable table, SAPIDocControlRecord recordField, Date date) {
		table.setValue(recordField.fieldName(), date);
	}

}
