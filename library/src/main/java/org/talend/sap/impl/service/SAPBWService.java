/*
 * Runs BW reads and writes over an SAP connection through JCo remote function calls, and reads
 * advanced DSOs over a HANA connection. InfoCube and DSO reads go one package at a time, and batch
 * reads have SAP write a file that is fetched later over FTP. DSO upserts, InfoObject attribute
 * and text updates and DataSource sends are prepared as writable table-data objects that hold a
 * configured function; the matching submit overload executes it and turns SAP return data into
 * SAPException. Read and batch paths begin a transaction only when none is alive and pass that
 * ownership flag to nextPackage, isEndOfData and the returned objects. Most read and write paths
 * ask isPartnerReleaseGreaterThan74 which function name and which parameter list (import/export or
 * table) to use.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.ISAPTransaction;
import org.talend.sap.TalendFTPClient;
import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.contract.bw.table.RETURN_MESSAGES;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.bw.hana.RetrieveTableData;
import org.talend.sap.impl.bw.readable.SAPBWInfoHierarchyTableData;
import org.talend.sap.impl.bw.readable.SAPBWLayoutBasedTableData;
import org.talend.sap.impl.bw.readable.SAPBWTableData;
import org.talend.sap.impl.bw.writable.SAPBWPositionalBasedTableData;
import org.talend.sap.impl.bw.writable.SAPBWRecordBasedTableData;
import org.talend.sap.impl.bw.writable.SAPBWStringBasedTableData;
import org.talend.sap.impl.model.bw.SAPBWProtocolMessage;
import org.talend.sap.impl.model.bw.request.AbstractInfoProviderRequest;
import org.talend.sap.impl.model.bw.request.SAPAdvancedDataStoreObjectRequest;
import org.talend.sap.impl.model.bw.request.SAPDataSourceRequest;
import org.talend.sap.impl.model.bw.request.SAPDataStoreObjectRequest;
import org.talend.sap.impl.model.bw.request.SAPInfoCubeRequest;
import org.talend.sap.impl.model.bw.request.SAPInfoObjectAttributeRequest;
import org.talend.sap.impl.model.bw.request.SAPInfoObjectHierarchyRequest;
import org.talend.sap.impl.model.bw.request.SAPInfoObjectTextRequest;
import org.talend.sap.impl.model.table.SAPBatchData;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.impl.service.bw.SAPDataSourceHelper;
import org.talend.sap.impl.service.bw.SAPDataStoreObjectHelper;
import org.talend.sap.impl.service.bw.SAPInfoCubeHelper;
import org.talend.sap.impl.service.bw.SAPInfoObjectAttributeHelper;
import org.talend.sap.impl.service.bw.SAPInfoObjectTextHelper;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.bw.ISAPBWProtocolMessage;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPFilterOption;
import org.talend.sap.model.bw.ISAPInfoObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;
import org.talend.sap.model.bw.ISAPInfoObjectHierarchyDetail;
import org.talend.sap.model.bw.request.ISAPAdvancedDataStoreObjectRequest;
import org.talend.sap.model.bw.request.ISAPDataSourceRequest;
import org.talend.sap.model.bw.request.ISAPDataStoreObjectRequest;
import org.talend.sap.model.bw.request.ISAPInfoCubeRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectAttributeRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectHierarchyRequest;
import org.talend.sap.model.bw.request.ISAPInfoObjectTextRequest;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableData;
import org.talend.sap.model.table.ISAPTableJoinField;
import org.talend.sap.service.ISAPBWMetadataService;
import org.talend.sap.service.ISAPBWService;

/**
 * Declares no fields of its own: all shared state is the inherited connection (plus the HANA
 * connection) and the JCo functions each method configures and hands to the table-data objects it
 * returns.
 */
public class SAPBWService extends AbstractSAPService implements ISAPBWService {

	public SAPBWService(final SAPConnection connection) {
		super(connection);
	}
	
	/**
	 * Of the methods below, only getAdvancedDataStoreObjectReadable goes through
	 * getHanaConnection; every other method works on connection.
	 */
	public SAPBWService(final SAPHanaConnection hanaConnection) {
		super(hanaConnection);
	}
	
	/**
	 * Has SAP write an InfoProvider extract to path/filename and returns a handle to fetch and
	 * parse it over FTP. The order is: open the FTP client, normalise the path, take ownership of
	 * a transaction if none is alive, fill the selection tables, execute, commit an owned
	 * transaction, check ET_RETURN, then build the column layout from ET_DATALAYOUT. Each failure
	 * after the client is opened closes it before throwing; on success the client passes to
	 * SAPBatchData.
	 */
	protected ISAPBatchData batch(final AbstractInfoProviderRequest request, String path, final String filename, final String remotePath, final List<ISAPBWTableField> fieldList) throws SAPException {
		TalendFTPClient ftpClient;
		try {
			// Created first, so a client that cannot be built aborts before any transaction is
			// opened or SAP is called; the IOException is rewrapped as an unchecked exception
			// carrying only its message.
			ftpClient = request.createClient();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		// The path is sent to SAP as IV_PATH, so a trailing slash is ensured: "/data/out" becomes
		// "/data/out/", while "/data/out/" stays as it is. The same normalised path is the FTP
		// fallback when remotePath is null.
		if (!path.endsWith("/") ) {
			path += "/";
		}
		
		// commit is true only when this method opened the transaction. Only the owner ends it (rolled
		// back on failure, else committed), and a caller's live transaction is left to that caller.
		ISAPTransaction tx = connection.getTransaction();
		boolean commit;
		if (tx == null || !tx.isAlive()) {
			connection.beginTransaction();
			commit = true;
		} else {
			commit = false;
		}
		
		// One release check picks both the batch function name and where IT_SFC, IT_SFK, IT_RANGE
		// and ET_DATALAYOUT live: as import/export parameters above 7.4, as table parameters
		// otherwise.
		boolean isPartnerReleaseGreaterThan74 = SAPUtil.isPartnerReleaseGreaterThan74(connection.getMetadata().getPartnerRelease());
		final JCoFunction function;
		if (isPartnerReleaseGreaterThan74) {
			function = getFunction("Z_TLDBI74_READ_INFOPROV_BATCH");		
		} else {
			function = getFunction("Z_TLD_BI_READ_INFOPROV_BATCH");		
		}
		// The flag values are fixed for every batch read; only the InfoProvider name, the row
		// limit, the package size (the request's fetch size), the path and the file name come from
		// the caller.
		function.getImportParameterList().setValue("IV_INFOPROV", request.getName());
		function.getImportParameterList().setValue("IV_AUTHORITY_CHECK", 'R');
		function.getImportParameterList().setValue("IV_CURRENCY_CONVERSION", 'X');
		function.getImportParameterList().setValue("IV_MAXROWS", request.getMaxRows());
		function.getImportParameterList().setValue("IV_USE_DB_AGGREGATION", 'X');
		function.getImportParameterList().setValue("IV_USE_AGGREGATES", 'X');
		function.getImportParameterList().setValue("IV_ROLLUP_ONLY", 'X');
		function.getImportParameterList().setValue("IV_READ_ODS_DELTA", ' ');
		function.getImportParameterList().setValue("IV_PACKAGESIZE", request.getFetchSize());
		
		function.getImportParameterList().setValue("IV_PATH", path);
		function.getImportParameterList().setValue("IV_FILE", filename);
		
		JCoTable characteristics;
		JCoTable keyFigures;
		JCoTable filterOptionsTable;
		if (isPartnerReleaseGreaterThan74) {
			characteristics = function.getImportParameterList().getTable("IT_SFC");
			keyFigures = function.getImportParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getImportParameterList().getTable("IT_RANGE");			
		} else {
			characteristics = function.getTableParameterList().getTable("IT_SFC");
			keyFigures = function.getTableParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getTableParameterList().getTable("IT_RANGE");
		}
		
		// Fields are split by type: every field that is not a key figure goes to IT_SFC and every
		// key figure to IT_SFK, each keeping fieldList order. isKeyFigure casts each field to
		// ISAPInfoObjectField, so a field of another type raises ClassCastException here.
		for (ISAPBWTableField field : fieldList) {
			if (!isKeyFigure(field)) {
				characteristics.appendRow();
				characteristics.setValue(0, field.getName());
			}
		}

		for (ISAPBWTableField field : fieldList) {
			if (isKeyFigure(field)) {
				keyFigures.appendRow();
				keyFigures.setValue(0, field.getName());
			}
		}
		
		// Each filter option becomes one IT_RANGE row. HIGH is written only when a high value
		// exists, so a single-value comparison leaves HIGH at the new row's initial value.
		for (ISAPFilterOption filterOption : request.getFilterOptions()) {
			filterOptionsTable.appendRow();
			filterOptionsTable.setValue("CHANM", filterOption.getFieldName());
			filterOptionsTable.setValue("SIGN", filterOption.getSign().getValue());
			filterOptionsTable.setValue("COMPOP", filterOption.getComparisonOperator().getValue());
			filterOptionsTable.setValue("LOW", filterOption.getLowValue());
			if (filterOption.getHighValue() != null) {
				filterOptionsTable.setValue("HIGH", filterOption.getHighValue());
			}
		}

		
		// On a JCo failure an owned transaction is rolled back and the FTP client closed, then the
		// error is rethrown as ERROR_COMMUNICATION naming the function and the InfoProvider read
		// back from IV_INFOPROV.
		try {
			executeFunction(function);
		} catch (final JCoException e) {
			if (commit) {
				connection.getTransaction().rollback();
			}
			ftpClient.close();
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(function.getImportParameterList().getString("IV_INFOPROV")).build();
		}
		// SAP has answered: the transaction this method opened ends here.
		if (commit) {
			connection.getTransaction().commit();
		}

		// Only a row with TYPE 'E' and a non-zero NUMBER aborts; other message types, and 'E' rows
		// numbered 0, pass. Any owned transaction was already committed above, so this path only
		// closes the FTP client and throws with the whole table as XML.
		JCoTable returnTable = function.getExportParameterList().getTable("ET_RETURN");
		for (int i = 0; i < returnTable.getNumRows(); i++) {
			returnTable.setRow(i);
			if (returnTable.getChar("TYPE") == 'E' && returnTable.getInt("NUMBER") != 0) {
				ftpClient.close();
				throw SAPException.newBuilder().errorCode(SAPException.ERROR_BW_CALL).errorMessage(returnTable.toXML()).bapiName(function.getName()).build();
			}
		}
		
		// fields maps each InfoObject name to its layout entry for lookup by name;
		// fieldsOnly4Parser keeps the ET_DATALAYOUT row order, and each entry carries that
		// column's offset and length for parsing the file.
		Map<String, ISAPTableJoinField> fields = new HashMap<String, ISAPTableJoinField>();
		List<ISAPTableJoinField> fieldsOnly4Parser = new ArrayList<ISAPTableJoinField>();
		
		final JCoTable layout;
		if (isPartnerReleaseGreaterThan74) {
			layout = function.getExportParameterList().getTable("ET_DATALAYOUT");
		} else {
			layout = function.getTableParameterList().getTable("ET_DATALAYOUT");
		}
		for (int i = 0; i < layout.getNumRows(); i++) {
			layout.setRow(i);

			String fieldName = layout.getString("INFOOBJECT");
			String fieldType = layout.getString("TYPE");
			// LENGTH and OFFSET arrive as strings and are parsed, so a non-numeric value throws
			// NumberFormatException. Example: LENGTH "10" and OFFSET "20" describe a column of 10
			// characters that starts at offset 20.
			Integer length = Integer.valueOf(layout.getString("LENGTH"));
			Integer offset = Integer.valueOf(layout.getString("OFFSET"));
			
			SAPTableJoinField field = new SAPTableJoinField();
			field.setAlias(fieldName);
			field.setFieldName(fieldName);
			field.setLength(length);
			field.setOffset(offset);
			// The resulting field type depends on both the SAP type code and the parsed length.
			field.setType(SAPUtil.getFieldType(fieldType, length));
			fields.put(fieldName, field);
			fieldsOnly4Parser.add(field);
		}
		
		// fields4IndexLookup follows the caller's fieldList order, so slot i holds the layout of
		// the i-th requested field; a requested field missing from the layout adds null at that
		// slot.
		List<ISAPTableJoinField> fields4IndexLookup = new ArrayList<ISAPTableJoinField>();
		for (ISAPBWTableField field : fieldList) {
			fields4IndexLookup.add(fields.get(field.getName()));
		}
		
		// remotePath overrides where the FTP side looks for the file; when it is null the path SAP
		// wrote to is reused. The request's start and wait timeouts pass through for the later
		// download.
		return new SAPBatchData(request, ftpClient, remotePath != null ? remotePath : path, filename, fieldsOnly4Parser, fields4IndexLookup, request.getStartTimeoutInMs(), request.getWaitTimeoutInMs());
	}
	
	/**
	 * Resolves the DSO's field list through its helper, then delegates to the shared batch routine
	 * above.
	 */
	public ISAPBatchData batch(final SAPDataStoreObjectRequest request, String path, final String filename, final String remotePath) throws SAPException {
		List<ISAPBWTableField> fieldList = new SAPDataStoreObjectHelper(connection, request).getFieldList();
		return batch(request, path, filename, remotePath, fieldList);
	}

	/**
	 * Same delegation for an InfoCube, with the field list resolved by the cube helper.
	 */
	public ISAPBatchData batch(final SAPInfoCubeRequest request, String path, final String filename, final String remotePath) throws SAPException {
		List<ISAPBWTableField> fieldList = new SAPInfoCubeHelper(connection, request).getFieldList();
		return batch(request, path, filename, remotePath, fieldList);
	}
	
	/**
	 * Throws only when RETURN_MESSAGES reports a non-zero return value, packing every message row
	 * into one error text; a zero return value returns quietly even if messages exist. Types 'E'
	 * and 'I' get an "Error: " or "Info: " prefix and other types are added as they are; rows
	 * E/"Locked" and W/"Check" give the message "[Error: Locked, Check]".
	 */
	protected void checkReturn(final String objectName, final JCoFunction function) throws SAPException {
		if (RETURN_MESSAGES.getReturnValue(function) != 0) {  
			JCoTable returnMessages = RETURN_MESSAGES.getTable(function);
			List<String> messageList = new LinkedList<String>();
			for (int i = 0; i < returnMessages.getNumRows(); i++) {
				returnMessages.setRow(i);

				char messageType = RETURN_MESSAGES.getMessageType(returnMessages);
				String messageText = RETURN_MESSAGES.getMessageText(returnMessages);

				if (messageType == 'E') {
					// Capacity is the text length plus the prefix length: 7 for "Error: " here and
					// 6 for "Info: " below.
					messageList.add(
						new StringBuilder(messageText.length() + 7)
							.append("Error: ")
							.append(messageText)
							.toString()
					);
				} else if (messageType == 'I') {
					messageList.add(
						new StringBuilder(messageText.length() + 6)
							.append("Info: ")
							.append(messageText)
							.toString()
					);
				} else {
					messageList.add(messageText);
				}
			}
			throw SAPException.newBuilder()
				.errorCode(SAPException.ERROR_BW_CALL)
				.errorMessage(messageList.toString())
				.bapiName(function.getName())
				.objectName(objectName)
				.build();
		}
	}

	/**
	 * Each create method rejects a null or empty name with IllegalArgumentException before
	 * building the request, and hands this service to the new request object.
	 */
	@Override
	public ISAPAdvancedDataStoreObjectRequest createAdvancedDataStoreObjectRequest(final String dataStoreObjectName) {
		if (dataStoreObjectName == null) {
			throw new IllegalArgumentException("The given ADSO name is null.");
		} else if (dataStoreObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given ADSO name is empty.");
		}
		return new SAPAdvancedDataStoreObjectRequest(this, dataStoreObjectName);
	}
	
	/**
	 * A data request is an object rather than a name, so only null is rejected here.
	 */
	@Override
	public ISAPDataSourceRequest createDataSourceRequest(final ISAPBWDataRequest dataRequest) {
		if (dataRequest == null) {
			throw new IllegalArgumentException("The given data request is null.");
		}
		return new SAPDataSourceRequest(this, dataRequest);
	}

	/**
	 * DSO names get the same null and empty checks as the ADSO factory above.
	 */
	@Override
	public ISAPDataStoreObjectRequest createDataStoreObjectRequest(final String dataStoreObjectName) {
		if (dataStoreObjectName == null) {
			throw new IllegalArgumentException("The given DSO name is null.");
		} else if (dataStoreObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given DSO name is empty.");
		}
		return new SAPDataStoreObjectRequest(this, dataStoreObjectName);
	}

	/**
	 * InfoCube names follow the same null and empty rule before the request is bound to this
	 * service.
	 */
	@Override
	public ISAPInfoCubeRequest createInfoCubeRequest(final String infoCubeName) {
		if (infoCubeName == null) {
			throw new IllegalArgumentException("The given InfoCube name is null.");
		} else if (infoCubeName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoCube name is empty.");
		}
		return new SAPInfoCubeRequest(this, infoCubeName);
	}

	/**
	 * The attribute, hierarchy and text factories share one InfoObject name check and differ only
	 * in the request type they build.
	 */
	@Override
	public ISAPInfoObjectAttributeRequest createInfoObjectAttributeRequest(final String infoObjectName) {
		if (infoObjectName == null) {
			throw new IllegalArgumentException("The given InfoObject name is null.");
		} else if (infoObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoObject name is empty.");
		}
		return new SAPInfoObjectAttributeRequest(this, infoObjectName);
	}

	@Override
	public ISAPInfoObjectHierarchyRequest createInfoObjectHierarchyRequest(final String infoObjectName) {
		if (infoObjectName == null) {
			throw new IllegalArgumentException("The given InfoObject name is null.");
		} else if (infoObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoObject name is empty.");
		}
		return new SAPInfoObjectHierarchyRequest(this, infoObjectName);
	}

	@Override
	public ISAPInfoObjectTextRequest createInfoObjectTextRequest(final String infoObjectName) {
		if (infoObjectName == null) {
			throw new IllegalArgumentException("The given InfoObject name is null.");
		} else if (infoObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoObject name is empty.");
		}
		return new SAPInfoObjectTextRequest(this, infoObjectName);
	}

	/**
	 * Deletes DSO records with RSDRI_ODSO_DELETE_RFC and returns the row count SAP reports in
	 * E_NUMROWS. I_DELETE_ALL is set only when the request asks for it, otherwise it keeps its
	 * initial value. A communication error maps to ERROR_COMMUNICATION and every other JCo error
	 * group to ERROR_BW_CALL; this method opens and ends no transaction.
	 */
	public int deleteDataStoreObjectRecords(final SAPDataStoreObjectRequest req) throws SAPException {
		final JCoFunction function = getFunction("RSDRI_ODSO_DELETE_RFC");
		
		function.getImportParameterList().setValue("I_ODSOBJECT", req.getName());
		if (req.getDeleteAll()) {
			function.getImportParameterList().setValue("I_DELETE_ALL", "X");
		}

		try {
			executeFunction(function);
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode((e.getGroup() == JCoException.JCO_ERROR_COMMUNICATION) ? SAPException.ERROR_COMMUNICATION : SAPException.ERROR_BW_CALL).bapiName(
					function.getName()).objectName(req.getName()).build();
		}
		return function.getExportParameterList().getInt("E_NUMROWS");
	}

	/**
	 * Reads an advanced DSO from its active table on HANA instead of over RFC: the table name is
	 * derived from the ADSO name, only the requested field names are selected, and whatever the
	 * HANA connection's execute yields is returned.
	 */
	public IGenericDataAccess getAdvancedDataStoreObjectReadable(final SAPAdvancedDataStoreObjectRequest req) {
		String tableName = SAPBWUtil.getAdvancedDataStoreObjectActiveTableName(req.getName());
		return getHanaConnection().execute(new RetrieveTableData(tableName, req.getFieldNames()));
	}
	
	/**
	 * Prepares a DataSource send in which each record travels as one character string with every
	 * field at a fixed offset. Offsets are running sums of field lengths in fieldList order:
	 * lengths 4, 10 and 3 give offsets 0, 4 and 14 and a rowLength of 17.
	 */
	public ISAPBWTableDataWritable getDataSourceWritable(final SAPDataSourceRequest req) throws SAPException {
		final List<ISAPBWTableField> fieldList = new SAPDataSourceHelper(connection, req).getFieldList();
		// The maps are sized to the field count with load factor 1.0, so they hold every field
		// without resizing.
		final Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>(fieldList.size(), 1.0f);
		final Map<String, Integer> offsetIndex = new HashMap<String, Integer>(fieldList.size(), 1.0f);
		final List<Integer> offsetList = new ArrayList<Integer>(fieldList.size());
		JCoParameterList importParameters;
		// With numberOfThreads at 1, the arrays below hold one function and one writable, and
		// writables[0] is what the method returns.
		int numberOfThreads = 1;
		int rowLength = 0;
		JCoFunction[] functions = new JCoFunction[numberOfThreads];
		
		for (ISAPBWTableField field : fieldList) {
			fieldIndex.put(field.getName(), field);
			offsetIndex.put(field.getName(), rowLength);
			offsetList.add(rowLength);
			rowLength += field.getLength().intValue();
		}
		
		for (int i = 0; i < numberOfThreads; i++) {
			functions[i] = getFunction("BAPI_DSOURCE_SEND_CHARSTRING");
		}
		
		for (int i = 0; i < numberOfThreads; i++) {
			importParameters = functions[i].getImportParameterList();
			// Every function carries the data request's id and the request's data selection value.
			importParameters.setValue("REQUESTID", req.getDataRequest().getId());
			importParameters.setValue("SELECTIONDATE", req.getDataSelection());
			importParameters.setValue("SELECTIONTIME", req.getDataSelection());
		}
		
		ISAPBWTableDataWritable[] writables = new ISAPBWTableDataWritable[numberOfThreads];
		for (int i = 0; i < functions.length; i++) {
			// The writable fills the function's DATA import table; init() is called only after
			// fields, object name, offsets, package size and row length are all set.
			SAPBWStringBasedTableData stringBasedTableData = new SAPBWStringBasedTableData(this, functions[i], functions[i].getImportParameterList().getTable("DATA"));
			stringBasedTableData.setFields(fieldList, fieldIndex);
			// The object name used in error reports is the DataSource name followed by the source
			// system in parentheses, e.g. "DS1 (SRC)".
			stringBasedTableData.setObjectName(String.format("%s (%s)", req.getDataRequest().getDataSourceName(), req.getDataRequest().getSourceSystemName()));
			stringBasedTableData.setOffsets(offsetList, offsetIndex);
			stringBasedTableData.setPackageSize(req.getDataRequest().getPackageSize());
			stringBasedTableData.setRowLength(rowLength);
			stringBasedTableData.init();
			writables[i] = stringBasedTableData;
		}
		return writables[0];
	}
	
	/**
	 * Starts a package-wise DSO read: begins a transaction when none is alive, configures the read
	 * function with CV_FIRST_CALL, fetches the first package through nextPackage, then indexes
	 * column lengths and offsets from the returned layout. The function, the data table, the
	 * commit flag and the release flag all go into SAPBWLayoutBasedTableData, so the state for
	 * later packages and for ending an owned transaction travels with it.
	 */
	public ISAPBWTableDataReadable getDataStoreObjectReadable(final SAPDataStoreObjectRequest req) throws SAPException {
		List<ISAPBWTableField> fieldList = new SAPDataStoreObjectHelper(connection, req).getFieldList();
		
		ISAPTransaction tx = connection.getTransaction();
		// False when a caller's transaction is alive; the same flag is handed to nextPackage and
		// to the returned table data.
		boolean commit;
		if (tx == null || !tx.isAlive()) {
			connection.beginTransaction();
			commit = true;
		} else {
			commit = false;
		}

		boolean isPartnerReleaseGreaterThan74 = SAPUtil.isPartnerReleaseGreaterThan74(connection.getMetadata().getPartnerRelease());
		JCoFunction function;
		if (isPartnerReleaseGreaterThan74) {
			function = getFunction("Z_TLDBI74_READ_INFOPROV");		
		} else {
			function = getFunction("Z_TALEND_READ_INFOPROV");		
		}
		function.getImportParameterList().setValue("IV_INFOPROV", req.getName());
		function.getImportParameterList().setValue("IV_AUTHORITY_CHECK", 'R');
		function.getImportParameterList().setValue("IV_CURRENCY_CONVERSION", 'X');
		function.getImportParameterList().setValue("IV_MAXROWS", req.getMaxRows());
		function.getImportParameterList().setValue("IV_USE_DB_AGGREGATION", 'X');
		// Unlike the InfoCube read, the aggregate and roll-up flags here are 'R' instead of 'X'.
		function.getImportParameterList().setValue("IV_USE_AGGREGATES", 'R');
		function.getImportParameterList().setValue("IV_ROLLUP_ONLY", 'R');
		function.getImportParameterList().setValue("IV_READ_ODS_DELTA", ' ');
		function.getImportParameterList().setValue("IV_PACKAGESIZE", req.getFetchSize());
		
		// CV_FIRST_CALL is a changing parameter, so the value SAP returns stays in the function
		// object for the calls that fetch the following packages.
		function.getChangingParameterList().setValue("CV_FIRST_CALL", 'X');
		
		JCoTable characteristics;
		JCoTable keyFigures;
		JCoTable filterOptionsTable;
		if (isPartnerReleaseGreaterThan74) {
			characteristics = function.getImportParameterList().getTable("IT_SFC");
			keyFigures = function.getImportParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getImportParameterList().getTable("IT_RANGE");			
		} else {
			characteristics = function.getTableParameterList().getTable("IT_SFC");
			keyFigures = function.getTableParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getTableParameterList().getTable("IT_RANGE");
		}

		for (ISAPBWTableField field : fieldList) {
			if (!isKeyFigure(field)) {
				characteristics.appendRow();
				characteristics.setValue(0, field.getName());
			}
		}

		for (ISAPBWTableField field : fieldList) {
			if (isKeyFigure(field)) {
				keyFigures.appendRow();
				keyFigures.setValue(0, field.getName());
			}
		}
		
		for (ISAPFilterOption filterOption : req.getFilterOptions()) {
			filterOptionsTable.appendRow();
			filterOptionsTable.setValue("CHANM", filterOption.getFieldName());
			filterOptionsTable.setValue("SIGN", filterOption.getSign().getValue());
			filterOptionsTable.setValue("COMPOP", filterOption.getComparisonOperator().getValue());
			filterOptionsTable.setValue("LOW", filterOption.getLowValue());
			if (filterOption.getHighValue() != null) {
				filterOptionsTable.setValue("HIGH", filterOption.getHighValue());
			}
		}

		// The first package is fetched here; ET_DATALAYOUT and ET_RFCDATA below are read from the
		// response of this call.
		nextPackage(function, commit, isPartnerReleaseGreaterThan74);

		final JCoTable dataLayout;
		final JCoTable data;
		if (isPartnerReleaseGreaterThan74) {
			dataLayout = function.getExportParameterList().getTable("ET_DATALAYOUT");			
			data = function.getExportParameterList().getTable("ET_RFCDATA");
		} else {
			dataLayout = function.getTableParameterList().getTable("ET_DATALAYOUT");
			data = function.getTableParameterList().getTable("ET_RFCDATA");
		}
		
		// Each layout row maps an InfoObject name to its length and offset inside an ET_RFCDATA
		// row; a name that appears twice keeps the later row's values.
		Map<String, Integer> lengthIndex = new HashMap<String, Integer>(dataLayout.getNumRows(), 1.0f);
		Map<String, Integer> offsetIndex = new HashMap<String, Integer>(dataLayout.getNumRows(), 1.0f);
		for (int i = 0; i < dataLayout.getNumRows(); i++) {
			dataLayout.setRow(i);

			String fieldName = dataLayout.getString("INFOOBJECT");
			Integer length = Integer.valueOf(dataLayout.getString("LENGTH"));
			Integer offset = Integer.valueOf(dataLayout.getString("OFFSET"));
			
			lengthIndex.put(fieldName, length);
			offsetIndex.put(fieldName, offset);
		}

		SAPBWLayoutBasedTableData layoutBasedTableData = new SAPBWLayoutBasedTableData(this);
		layoutBasedTableData.setCommit(commit);
		layoutBasedTableData.setFieldList(fieldList);
		layoutBasedTableData.setFunction(function);
		layoutBasedTableData.setLengthIndex(lengthIndex);
		layoutBasedTableData.setOffsetIndex(offsetIndex);
		layoutBasedTableData.setTable(data);
		layoutBasedTableData.setPartnerReleaseGreaterThan74(isPartnerReleaseGreaterThan74);
		return layoutBasedTableData;
	}

	/**
	 * Prepares a DSO upsert: the field selection goes into IT_SFC and IT_SFK as on the read path,
	 * IV_MOD_TYPE carries the request's mode, and the returned positional table data fills
	 * IT_DATA. submit(SAPBWPositionalBasedTableData) accepts exactly the two function names chosen
	 * here, and no transaction is opened on this path.
	 */
	public ISAPBWTableDataWritable getDataStoreObjectWritable(final SAPDataStoreObjectRequest req) throws SAPException {
		final List<ISAPBWTableField> fieldList = new SAPDataStoreObjectHelper(connection, req).getFieldList();
		
		final boolean isPartnerReleaseGreaterThan74 = SAPUtil.isPartnerReleaseGreaterThan74(connection.getMetadata().getPartnerRelease());
		final JCoFunction function;
		if (isPartnerReleaseGreaterThan74) {
			function = getFunction("Z_TLDBI74_UPSERT_ODSO");
		} else {
			function = getFunction("Z_TLD_BI_UPSERT_ODSO");
		}
		final JCoTable table;
		final JCoTable characteristics;
		final JCoTable keyFigures;
		if (isPartnerReleaseGreaterThan74) {
			table = function.getImportParameterList().getTable("IT_DATA");
			characteristics = function.getImportParameterList().getTable("IT_SFC");
			keyFigures = function.getImportParameterList().getTable("IT_SFK");
		} else {
			table = function.getTableParameterList().getTable("IT_DATA");
			characteristics = function.getTableParameterList().getTable("IT_SFC");
			keyFigures = function.getTableParameterList().getTable("IT_SFK");
		}
		
		// Characteristics and key figures are split by type, in fieldList order, exactly as on the
		// read path.
		for (ISAPBWTableField field : fieldList) {
			if (!isKeyFigure(field)) {
				characteristics.appendRow();
				characteristics.setValue(0, field.getName());
			}
		}
		for (ISAPBWTableField field : fieldList) {
			if (isKeyFigure(field)) {
				keyFigures.appendRow();
				keyFigures.setValue(0, field.getName());
			}
		}

		function.getImportParameterList().setValue("IV_ODSOBJECT", req.getName());
		function.getImportParameterList().setValue("IV_MOD_TYPE", req.getModeType());
		
		// Data
		SAPBWPositionalBasedTableData positionBasedTableData = new SAPBWPositionalBasedTableData(this);		
		positionBasedTableData.setFieldList(fieldList);
		// A second helper for the same request supplies both the fields ordered by DSO position
		// and its own field list for the positional mapping.
		SAPDataStoreObjectHelper helper = new SAPDataStoreObjectHelper(connection, req);
		positionBasedTableData.setFieldListSortedByPos(helper.getFieldListSortedByDSOPosition() ,helper.getFieldList());
		positionBasedTableData.setFunction(function);
		positionBasedTableData.setTable(table);
		return positionBasedTableData;
	}

	/**
	 * Same package-wise read as the DSO reader, for an InfoCube: fields come from the cube helper,
	 * the aggregate and roll-up flags are 'X', the first package comes from nextPackage, and
	 * layout indexes and the commit flag go to SAPBWLayoutBasedTableData.
	 */
	public ISAPBWTableDataReadable getInfoCubeReadable(final SAPInfoCubeRequest req) throws SAPException {
		final List<ISAPBWTableField> fieldList = new SAPInfoCubeHelper(connection, req).getFieldList();

		ISAPTransaction tx = connection.getTransaction();
		boolean commit;
		if (tx == null || !tx.isAlive()) {
			connection.beginTransaction();
			commit = true;
		} else {
			commit = false;
		}

		boolean isPartnerReleaseGreaterThan74 = SAPUtil.isPartnerReleaseGreaterThan74(connection.getMetadata().getPartnerRelease());
		JCoFunction function;
		if (isPartnerReleaseGreaterThan74) {
			function = getFunction("Z_TLDBI74_READ_INFOPROV");		
		} else {
			function = getFunction("Z_TALEND_READ_INFOPROV");		
		}
		function.getImportParameterList().setValue("IV_INFOPROV", req.getName());
		function.getImportParameterList().setValue("IV_AUTHORITY_CHECK", 'R');
		function.getImportParameterList().setValue("IV_CURRENCY_CONVERSION", 'X');
		function.getImportParameterList().setValue("IV_MAXROWS", req.getMaxRows());
		function.getImportParameterList().setValue("IV_USE_DB_AGGREGATION", 'X');
		function.getImportParameterList().setValue("IV_USE_AGGREGATES", 'X');
		function.getImportParameterList().setValue("IV_ROLLUP_ONLY", 'X');
		function.getImportParameterList().setValue("IV_READ_ODS_DELTA", ' ');
		function.getImportParameterList().setValue("IV_PACKAGESIZE", req.getFetchSize());
		
		// Marks the first call so the same function object can be executed again later for the
		// following packages.
		function.getChangingParameterList().setValue("CV_FIRST_CALL", 'X');
		
		JCoTable characteristics;
		JCoTable keyFigures;
		JCoTable filterOptionsTable;
		if (isPartnerReleaseGreaterThan74) {
			characteristics = function.getImportParameterList().getTable("IT_SFC");
			keyFigures = function.getImportParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getImportParameterList().getTable("IT_RANGE");			
		} else {
			characteristics = function.getTableParameterList().getTable("IT_SFC");
			keyFigures = function.getTableParameterList().getTable("IT_SFK");
			filterOptionsTable = function.getTableParameterList().getTable("IT_RANGE");
		}

		for (ISAPBWTableField field : fieldList) {
			if (!isKeyFigure(field)) {
				characteristics.appendRow();
				characteristics.setValue(0, field.getName());
			}
		}

		for (ISAPBWTableField field : fieldList) {
			if (isKeyFigure(field)) {
				keyFigures.appendRow();
				keyFigures.setValue(0, field.getName());
			}
		}
		
		for (ISAPFilterOption filterOption : req.getFilterOptions()) {
			filterOptionsTable.appendRow();
			filterOptionsTable.setValue("CHANM", filterOption.getFieldName());
			filterOptionsTable.setValue("SIGN", filterOption.getSign().getValue());
			filterOptionsTable.setValue("COMPOP", filterOption.getComparisonOperator().getValue());
			filterOptionsTable.setValue("LOW", filterOption.getLowValue());
			if (filterOption.getHighValue() != null) {
				filterOptionsTable.setValue("HIGH", filterOption.getHighValue());
			}
		}

		// A failure here rolls back an owned transaction inside nextPackage before the exception
		// reaches the caller.
		nextPackage(function, commit, isPartnerReleaseGreaterThan74);

		final JCoTable dataLayout;
		final JCoTable data;
		if (isPartnerReleaseGreaterThan74) {
			dataLayout = function.getExportParameterList().getTable("ET_DATALAYOUT");			
			data = function.getExportParameterList().getTable("ET_RFCDATA");
		} else {
			dataLayout = function.getTableParameterList().getTable("ET_DATALAYOUT");
			data = function.getTableParameterList().getTable("ET_RFCDATA");
		}
		
		// Same layout indexing as the DSO read: a field name maps to its length and offset in the
		// data row, and a repeated name keeps the last row's values.
		Map<String, Integer> lengthIndex = new HashMap<String, Integer>(dataLayout.getNumRows(), 1.0f);
		Map<String, Integer> offsetIndex = new HashMap<String, Integer>(dataLayout.getNumRows(), 1.0f);
		for (int i = 0; i < dataLayout.getNumRows(); i++) {
			dataLayout.setRow(i);

			String fieldName = dataLayout.getString("INFOOBJECT");
			Integer length = Integer.valueOf(dataLayout.getString("LENGTH"));
			Integer offset = Integer.valueOf(dataLayout.getString("OFFSET"));
			
			lengthIndex.put(fieldName, length);
			offsetIndex.put(fieldName, offset);
		}

		SAPBWLayoutBasedTableData layoutBasedTableData = new SAPBWLayoutBasedTableData(this);
		layoutBasedTableData.setCommit(commit);
		layoutBasedTableData.setFieldList(fieldList);
		layoutBasedTableData.setFunction(function);
		layoutBasedTableData.setLengthIndex(lengthIndex);
		layoutBasedTableData.setOffsetIndex(offsetIndex);
		layoutBasedTableData.setTable(data);
		layoutBasedTableData.setPartnerReleaseGreaterThan74(isPartnerReleaseGreaterThan74);
		return layoutBasedTableData;
	}

	/**
	 * Reads active master-data attributes (OBJVERS = 'A') from the helper's attribute table
	 * through the table data service, selecting technical names in field-list order, and wraps the
	 * rows together with the BW field list.
	 */
	public ISAPBWTableDataReadable getInfoObjectAttributesReadable(final SAPInfoObjectAttributeRequest req) throws SAPException {
		final SAPInfoObjectAttributeHelper helper = new SAPInfoObjectAttributeHelper(connection, req);
		final List<ISAPBWTableField> fieldList = helper.getFieldList();
		
		List<String> technicalFieldNames = new ArrayList<String>(fieldList.size());
		for (ISAPBWTableField field : fieldList) {
			technicalFieldNames.add(field.getTechnicalName());
		}
		
		ISAPTableData data = connection.getTableDataService().getTableData(helper.getTableName(), technicalFieldNames, "OBJVERS = 'A'", -1);
		
		SAPBWTableData tableData = new SAPBWTableData(data);
		tableData.setFieldList(fieldList);
		
		return tableData;
	}

	/**
	 * Collects the attribute fields in a fixed order: compound parents, the InfoObject itself,
	 * date-to and date-from when attributes are time-dependent, then each attribute, each looked
	 * up by name in the metadata service. sort then reorders them to the request's field names,
	 * every name is listed in I_T_ATTRIBUTES, and I_T_DATA is handed to SAPBWRecordBasedTableData
	 * for submit.
	 */
	public ISAPBWTableDataWritable getInfoObjectAttributesWritable(final SAPInfoObjectAttributeRequest req) throws SAPException {
		ISAPBWMetadataService metadataService = connection.getBWMetadataService();
		ISAPInfoObjectDetail detail = metadataService.getInfoObjectDetailByName(req.getName());
		List<ISAPBWTableField> fieldList = new ArrayList<ISAPBWTableField>();
		
		for (String compoundName : detail.getCompoundNames()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(compoundName).asField());
		}
		
		fieldList.add(detail.asField());

		if (detail.getAttributeDetail().isTimeDependent()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectDateTo()).asField());
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectDateFrom()).asField());
		}
		
		for (String attributeName : detail.getAttributeNames()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(attributeName).asField());
		}
		
		// After sort the list has exactly one slot per requested name, unrequested fields are
		// dropped, and the loop below reads getName() from every slot, so each requested technical
		// name has to match a collected field.
		fieldList = sort(fieldList, req.getFieldNames());

		final JCoFunction function = getFunction("RSNDI_MD_ATTRIBUTES_UPDATE");
		
		final JCoTable attributes = function.getTableParameterList().getTable("I_T_ATTRIBUTES");

		for (ISAPBWTableField field : fieldList) {
			attributes.appendRow();
			attributes.setValue(0, field.getName());
		}

		JCoTable table = function.getTableParameterList().getTable("I_T_DATA");

		function.getImportParameterList().setValue("I_IOBJNM", req.getName());
		function.getImportParameterList().setValue("I_CHAVL_ENQUEUE", 'X');
		function.getImportParameterList().setValue("I_DB_COMMIT", 'X');
		function.getImportParameterList().setValue("I_CLEAR_UNMAPPED_ATTRIBUTES", "X");
		// I_COMMIT_WORK is set only when no transaction is alive; otherwise it is left unset and
		// the update runs within the caller's transaction.
		if (connection.getTransaction() == null || !connection.getTransaction().isAlive()) {
			function.getImportParameterList().setValue("I_COMMIT_WORK", "X");
		}
		// I_PROTOCOL also steers submit: when set, messages are collected into the protocol; when
		// unset, checkReturn throws on errors.
		if (req.isProtocolWorkEnabled()) {
			function.getImportParameterList().setValue("I_PROTOCOL", "X");
		}
		if (req.isUpdateAllAttributesEnabled()) {
			function.getImportParameterList().setValue("I_UPDATE_ALL_ATTRIBUTES", "X");
		}
		
		SAPBWRecordBasedTableData recordBasedTableData = new SAPBWRecordBasedTableData(this);
		recordBasedTableData.setFieldList(fieldList);
		recordBasedTableData.setFunction(function);
		recordBasedTableData.setTable(table);
		return recordBasedTableData;
	}

	/**
	 * Reads hierarchy nodes of the InfoObject's hierarchy table (active version only) plus
	 * directory rows from RSHIEDIR and combines them in SAPBWInfoHierarchyTableData. HIENM,
	 * VERSION, DATETO and DATEFROM are dropped from the node query because the RSHIEDIR lookup
	 * returns them alongside HIEID.
	 */
	public ISAPBWTableDataReadable getInfoObjectHierarchyReadable(final SAPInfoObjectHierarchyRequest req) throws SAPException {
		ISAPInfoObjectDetail detail = connection.getBWMetadataService().getInfoObjectDetailByName(req.getName());
		ISAPInfoObjectHierarchyDetail hierarchyDetail = detail.getHierarchyDetail();
		
		List<ISAPBWTableField> fieldList = connection.getBWMetadataService().getInfoObjectHierarchyMetadata(hierarchyDetail);
		
		// LinkedHashSet keeps the requested order and drops duplicate names before the four
		// directory columns are removed.
		Set<String> requestedFields = new LinkedHashSet<String>(req.getFieldNames());
		requestedFields.remove("HIENM");
		requestedFields.remove("VERSION");
		requestedFields.remove("DATETO");
		requestedFields.remove("DATEFROM");
		
		ISAPTableData data = connection.getTableDataService().getTableData(hierarchyDetail.getTableName(), new LinkedList<String>(requestedFields), "OBJVERS = 'A'", -1);
		
		List<String> lookUpFields = new LinkedList<String>();
		lookUpFields.add("HIEID");
		lookUpFields.add("HIENM");
		lookUpFields.add("VERSION");
		lookUpFields.add("DATETO");
		lookUpFields.add("DATEFROM");
		
		String referenceName;
		// When the hierarchy detail names a reference characteristic, the directory is searched by
		// that name; otherwise by the requested InfoObject.
		if (hierarchyDetail.getReferenceCharacteristic() != null) {
			referenceName = hierarchyDetail.getReferenceCharacteristic();
		} else {
			referenceName = req.getName();
		}
		// Quotes are doubled so the name stays a literal in the WHERE clause
		String escapedReferenceName = String.valueOf(referenceName).replace("'", "''");
		ISAPTableData lookUpData = connection.getTableDataService().getTableData("RSHIEDIR", lookUpFields, "IOBJNM = '" + escapedReferenceName + "'", -1);
		
		SAPBWTableData tableData = new SAPBWInfoHierarchyTableData(data, lookUpData);
		tableData.setFieldList(fieldList);
		return tableData;
	}

	/**
	 * Reads every row of the InfoObject's text table with no WHERE clause; technical names pass
	 * through SAPBWUtil.removeLeadingZero first and keep field-list order.
	 */
	public ISAPBWTableDataReadable getInfoObjectTextsReadable(final SAPInfoObjectTextRequest req) throws SAPException {
		SAPInfoObjectTextHelper helper = new SAPInfoObjectTextHelper(connection, req);
		List<ISAPBWTableField> fieldList = helper.getFieldList();

		List<String> technicalFieldNames = new ArrayList<String>(fieldList.size());
		for (ISAPBWTableField field : fieldList) {
			technicalFieldNames.add(SAPBWUtil.removeLeadingZero(field.getTechnicalName()));
		}
		
		ISAPTableData data = connection.getTableDataService().getTableData(helper.getTableName(), technicalFieldNames, null, -1);
		
		SAPBWTableData tableData = new SAPBWTableData(data);
		tableData.setFieldList(fieldList);
		
		return tableData;
	}

	/**
	 * Collects text fields before sorting in this order: compound parents, the InfoObject, the
	 * language field if texts are language-dependent, date-to and date-from if time-dependent,
	 * then short, medium and long text as the text detail reports them. sort aligns the list to
	 * the requested names, and RSNDI_MD_TEXTS_UPDATE takes the rows through I_T_DATA.
	 */
	public ISAPBWTableDataWritable getInfoObjectTextsWritable(final SAPInfoObjectTextRequest req) throws SAPException {
		ISAPBWMetadataService metadataService = connection.getBWMetadataService();
		ISAPInfoObjectDetail detail = metadataService.getInfoObjectDetailByName(req.getName());

		List<ISAPBWTableField> fieldList = new ArrayList<ISAPBWTableField>();
		
		for (String compoundName : detail.getCompoundNames()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(compoundName).asField());
		}
		
		fieldList.add(detail.asField());
		if (detail.getTextDetail().isLanguageDependent()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectLanguage()).asField());
		}
		
		if (detail.getTextDetail().isTimeDependent()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectDateTo()).asField());
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectDateFrom()).asField());
		}
		
		if (detail.getTextDetail().hasShortText()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectShortText()).asField());
		}
		
		if (detail.getTextDetail().hasMediumText()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectMediumText()).asField());
		}
		

		if (detail.getTextDetail().hasLongText()) {
			fieldList.add(metadataService.getInfoObjectDetailByName(SAPBWUtil.getInfoObjectLongText()).asField());
		}

		fieldList = sort(fieldList, req.getFieldNames());

		final JCoFunction function = getFunction("RSNDI_MD_TEXTS_UPDATE");
		
		JCoTable table = function.getTableParameterList().getTable("I_T_DATA");
		function.getImportParameterList().setValue("I_IOBJNM", req.getName());
		function.getImportParameterList().setValue("I_CHAVL_ENQUEUE", 'X');
		function.getImportParameterList().setValue("I_DB_COMMIT", 'X');
		// Same commit rule as the attribute update: I_COMMIT_WORK only when no transaction is
		// alive.
		if (connection.getTransaction() == null || !connection.getTransaction().isAlive()) {
			function.getImportParameterList().setValue("I_COMMIT_WORK", 'X');
		}
		if (req.isProtocolWorkEnabled()) {
			function.getImportParameterList().setValue("I_PROTOCOL", 'X');
		}
		
		SAPBWRecordBasedTableData recordBasedTableData = new SAPBWRecordBasedTableData(this);
		recordBasedTableData.setFieldList(fieldList);
		recordBasedTableData.setFunction(function);
		recordBasedTableData.setTable(table);
		return recordBasedTableData;
	}

	/**
	 * Checks the given function for end of data (reading multiple packages using RFC).
	 * 
	 * @param function The function which contains the response of a read request.
	 * @param commit Indicates whether the current transaction shall be committed in case of end of data is
	 *            reached, i.e. there is no more data to read.
	 * @return {@code true} in case there is no more data to read, {@code false} otherwise.
	 */
	public boolean isEndOfData(final JCoFunction function, boolean commit) {
		boolean endOfData = SAPUtil.isTrue(function.getExportParameterList().getString("EV_END_OF_DATA"));
		if (endOfData && commit) {
			// A failing commit is swallowed, so end of data is reported either way; when the
			// connection has no transaction the commit is skipped.
			try {
				if (connection.getTransaction() != null) {
					connection.getTransaction().commit();
				}
			} catch (final SAPException e) {
				// Nothing to do
			}
		}
		return endOfData;
	}
	
	/**
	 * Checks whether the field corresponds to a key figure.
	 * 
	 * @param field A field to check.
	 * @return {@code true} in case the check was successful, {@code false} otherwise.
	 */
	protected boolean isKeyFigure(final ISAPBWTableField field) {
		// A field that is not an ISAPInfoObjectField makes the cast throw ClassCastException.
		return ((ISAPInfoObjectField) field).getInfoObjectType() == SAPInfoObjectType.KEY_FIGURE;
	}
	
	/**
	 * Clears the result tables of the given function and executes it again to fetch the next package of data.
	 * 
	 * @param function The function to execute.
	 * @param commit Indicates whether the current transaction shall be rolled back in case the execution fails.
	 * @throws SAPException In case the execution failed or SAP returned an error.
	 */
	public void nextPackage(final JCoFunction function, final boolean commit, final boolean isPartnerReleaseGreaterThan74) throws SAPException {
		// Result tables are cleared first so the new package does not keep rows left from the
		// previous call on the same function object.
		if (isPartnerReleaseGreaterThan74) {
			function.getExportParameterList().getTable("ET_DATALAYOUT").clear();
			function.getExportParameterList().getTable("ET_RFCDATA").clear();
		} else {
			function.getTableParameterList().getTable("ET_DATALAYOUT").clear();
			function.getTableParameterList().getTable("ET_RFCDATA").clear();
		}
		
		try {
			executeFunction(function);
		} catch (final JCoException e) {
			if (commit) {
				connection.getTransaction().rollback();
			}
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(function.getImportParameterList().getString("IV_INFOPROV")).build();
		}

		// A non-zero NUMBER in ES_RETURN counts as an SAP error: an owned transaction is rolled
		// back and the structure's XML becomes the error text.
		JCoStructure returnStructure = function.getExportParameterList().getStructure("ES_RETURN");
		if (returnStructure.getInt("NUMBER") != 0) {
			if (commit) {
				connection.getTransaction().rollback();
			}
			throw SAPException.newBuilder().errorCode(SAPException.ERROR_BW_CALL).errorMessage(returnStructure.toXML()).bapiName(function.getName()).build();
		}
	}

	/**
	 * Reorders fields to match fieldNames by technical name and returns a fixed-size list with one
	 * slot per name. Unnamed fields are skipped, names without a field stay null, a repeated name
	 * fills only its first slot, and two fields with one technical name leave the later one.
	 * Example: names [B, A] with fields A, B, C give [B, A].
	 */
	protected List<ISAPBWTableField> sort(final List<ISAPBWTableField> fieldList, final List<String> fieldNames) {
		final ISAPBWTableField[] sorted = new ISAPBWTableField[fieldNames.size()];
		for (final ISAPBWTableField field : fieldList) {
			final int index = fieldNames.indexOf(field.getTechnicalName());
			if (index == -1) { continue; }
			sorted[index] = field;
		}
		return Arrays.asList(sorted);
	}

	/**
	 * Submits the records to SAP PI/BW.
	 * 
	 * @return The number of records that were successfully inserted or updated.
	 * @throws SAPException In case an error occurred during submit.
	 */
	public int submit(final SAPBWPositionalBasedTableData tableData) throws SAPException {
		final JCoFunction function = tableData.getFunction();
		// Only the two upsert functions configured by getDataStoreObjectWritable are accepted; any
		// other function name raises UnsupportedOperationException.
		if (!("Z_TLDBI74_UPSERT_ODSO".equals(function.getName())) && !("Z_TLD_BI_UPSERT_ODSO".equals(function.getName()))) {
			throw new UnsupportedOperationException(String.format("Handling of function '%s' is currently not supported.", function.getName()));
		}
		
		final String objectName = function.getImportParameterList().getString("IV_ODSOBJECT");
		
		try {
			executeFunction(function);
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(objectName).build();
		}
		
		// The prefix is "Error: " for type 'E' and "Info: " for any other type; the error names
		// the DSO read back from IV_ODSOBJECT.
		int returnValue = function.getExportParameterList().getStructure("ES_RETURN").getInt("NUMBER");
		if (returnValue != 0) {
			JCoStructure returnMessages = function.getExportParameterList().getStructure("ES_RETURN");
			StringBuilder messageBuilder = new StringBuilder(256);
			char type = returnMessages.getChar("TYPE");
			messageBuilder.append(type == 'E' ? "Error: " : "Info: ");
			messageBuilder.append(returnMessages.getString("MESSAGE"));
			throw SAPException.newBuilder().errorCode(SAPException.ERROR_BW_CALL).errorMessage(messageBuilder.toString()).bapiName(function.getName()).objectName(objectName).build();			
		}
		
		// The count returned is the one SAP reports in EV_NUMROWS, cast to Integer.
		return (Integer) function.getExportParameterList().getValue("EV_NUMROWS");
	}

	/**
	 * Executes an attribute or text update prepared above; for either function the InfoObject name
	 * is read back from I_IOBJNM for error reports.
	 */
	public void submit(final SAPBWRecordBasedTableData tableData) throws SAPException {
		JCoFunction function = tableData.getFunction();
		final String objectName;
		if ("RSNDI_MD_ATTRIBUTES_UPDATE".equals(function.getName())) {
			objectName = function.getImportParameterList().getString("I_IOBJNM");
		} else if ("RSNDI_MD_TEXTS_UPDATE".equals(function.getName())) {
			objectName = function.getImportParameterList().getString("I_IOBJNM");
		} else {
			throw new UnsupportedOperationException(String.format("Handling of function '%s' is currently not supported.", function.getName()));
		}
		
		try {
			executeFunction(function);
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(objectName).build();
		}
		
		// With the protocol flag set, every E_T_MESSAGES row is copied into the table data instead
		// of raising, leaving errors to whoever reads the protocol; without it checkReturn throws
		// on a non-zero return value.
		if (isTrue(function.getImportParameterList().getString("I_PROTOCOL"))) {
			List<ISAPBWProtocolMessage> protocol = new LinkedList<ISAPBWProtocolMessage>();
			JCoTable protocolTable = function.getTableParameterList().getTable("E_T_MESSAGES");
			for (int i = 0; i < protocolTable.getNumRows(); i++) {
				protocolTable.setRow(i);
				
				SAPBWProtocolMessage protocolMessage = new SAPBWProtocolMessage();
				protocolMessage.setId(protocolTable.getString("MSGID"));
				protocolMessage.setNumber(protocolTable.getShort("MSGNO"));
				protocolMessage.setText(protocolTable.getString("MSGTXTP"));
				protocolMessage.setType(protocolTable.getChar("MSGTY"));
				protocolMessage.setVariable1(protocolTable.getString("MSGV1"));
				protocolMessage.setVariable2(protocolTable.getString("MSGV2"));
				protocolMessage.setVariable3(protocolTable.getString("MSGV3"));
				protocolMessage.setVariable4(protocolTable.getString("MSGV4"));
				
				protocol.add(protocolMessage);
			}
			tableData.setProtocol(protocol);
		} else {
			checkReturn(objectName, function);
		}
		
		// After an attribute update that lists more than one attribute, a second call with
		// I_ACTIVATE_ALL_ATTR_DIS set runs for the same InfoObject, and its result is checked with
		// checkReturn whatever the protocol flag.
		if ("RSNDI_MD_ATTRIBUTES_UPDATE".equals(function.getName())) {
			JCoTable attributes = function.getTableParameterList().getTable("I_T_ATTRIBUTES");
			if (attributes.getNumRows() > 1) {
				function = getFunction("RSNDI_MD_ATTR_DIS_ACTIVATE");

				function.getImportParameterList().setValue("I_IOBJNM", objectName);
				function.getImportParameterList().setValue("I_ACTIVATE_ALL_ATTR_DIS", 'X');
				
				try {
					executeFunction(function);
				} catch (final JCoException e) {
					throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(objectName).build();
				}
				checkReturn(objectName, function);
			}
		}
	}

	/**
	 * Executes the DataSource string send and checks its return structure in the same try block,
	 * so any JCoException there is reported as ERROR_COMMUNICATION with the DataSource and source
	 * system name.
	 */
	public void submit(final SAPBWStringBasedTableData tableData) throws SAPException {
		final JCoFunction function = tableData.getFunction();
		try {
			executeFunction(function);
			
			checkReturnStructure(function);
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_COMMUNICATION).bapiName(function.getName()).objectName(tableData.getObjectName()).build();
		}
	}

}
