/*
 * Reads SAP BW metadata (DataSources, DataStore objects, InfoObjects and InfoCubes) by calling BW
 * BAPIs through JCo functions, or, for advanced DataStore objects, by running lookups on a HANA
 * connection. The query objects created here carry name, description, type and source-system
 * conditions and are answered by the list overload for their class. Each list overload turns every
 * set condition into a selection row or import value, executes the function and maps the result
 * table rows to model objects in row order. Detail methods fill import parameters, execute the
 * function, check the return structure and copy the export structure and tables into detail
 * objects. DataStore object and InfoCube details call getInfoObjectDetailByName once per contained
 * InfoObject, so one request can fan out into many remote calls.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.sap.contract.bw.BAPI_CUBE_GETDETAIL;
import org.talend.sap.contract.bw.BAPI_CUBE_GETLIST;
import org.talend.sap.contract.bw.BAPI_DSOURCE_GETDETAIL;
import org.talend.sap.contract.bw.BAPI_DSOURCE_GETLIST;
import org.talend.sap.contract.bw.BAPI_IOBJ_GETDETAIL;
import org.talend.sap.contract.bw.BAPI_IOBJ_GETLIST;
import org.talend.sap.contract.bw.BAPI_ODSO_GETDETAIL;
import org.talend.sap.contract.bw.BAPI_ODSO_GETLIST;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.bw.hana.RetrieveActiveADSOs;
import org.talend.sap.impl.bw.hana.RetrieveTableFields;
import org.talend.sap.impl.idoc.SAPIDocUtil;
import org.talend.sap.impl.model.bw.SAPBWTableField;
import org.talend.sap.impl.model.bw.SAPDataSource;
import org.talend.sap.impl.model.bw.SAPDataSourceDetail;
import org.talend.sap.impl.model.bw.SAPDataStoreObject;
import org.talend.sap.impl.model.bw.SAPDataStoreObjectDetail;
import org.talend.sap.impl.model.bw.SAPInfoCube;
import org.talend.sap.impl.model.bw.SAPInfoCubeDetail;
import org.talend.sap.impl.model.bw.SAPInfoObject;
import org.talend.sap.impl.model.bw.SAPInfoObjectDetail;
import org.talend.sap.impl.model.bw.query.SAPDataSourceQuery;
import org.talend.sap.impl.model.bw.query.SAPDataStoreObjectQuery;
import org.talend.sap.impl.model.bw.query.SAPInfoCubeQuery;
import org.talend.sap.impl.model.bw.query.SAPInfoObjectQuery;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPDataSource;
import org.talend.sap.model.bw.ISAPDataSourceDetail;
import org.talend.sap.model.bw.ISAPDataStoreObject;
import org.talend.sap.model.bw.ISAPDataStoreObjectDetail;
import org.talend.sap.model.bw.ISAPInfoCube;
import org.talend.sap.model.bw.ISAPInfoCubeDetail;
import org.talend.sap.model.bw.ISAPInfoObject;
import org.talend.sap.model.bw.ISAPInfoObjectAttributeDetail;
import org.talend.sap.model.bw.ISAPInfoObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;
import org.talend.sap.model.bw.ISAPInfoObjectHierarchyDetail;
import org.talend.sap.model.bw.ISAPInfoObjectTextDetail;
import org.talend.sap.model.bw.query.ISAPDataSourceQuery;
import org.talend.sap.model.bw.query.ISAPDataStoreObjectQuery;
import org.talend.sap.model.bw.query.ISAPInfoCubeQuery;
import org.talend.sap.model.bw.query.ISAPInfoObjectQuery;
import org.talend.sap.model.table.ISAPTableFieldMetadata;
import org.talend.sap.model.table.ISAPTableMetadata;
import org.talend.sap.service.ISAPBWMetadataService;
import org.talend.sap.service.ISAPTableMetadataService;

/**
 * Declares no fields of its own; the RFC and HANA connections come from AbstractSAPService, and
 * the inherited connection field is also used to reach the table metadata service and the BW
 * metadata service.
 */
public class SAPBWMetadataService extends AbstractSAPService implements ISAPBWMetadataService {

	/**
	 * Used for the BAPI-based lookups, which go through getFunction and executeFunction.
	 */
	public SAPBWMetadataService(SAPConnection connection) {
		super(connection);
	}

	/**
	 * Used for the advanced DataStore object methods, which go through getHanaConnection() instead
	 * of a BAPI.
	 */
	public SAPBWMetadataService(SAPHanaConnection hanaConnection) {
		super(hanaConnection);
	}

	/**
	 * Builds a query flagged with true; list(SAPDataStoreObjectQuery) sends queries whose
	 * isAdvanced() holds to the HANA lookup instead of BAPI_ODSO_GETLIST.
	 */
	public ISAPDataStoreObjectQuery createAdvancedDataStoreObjectQuery() {
		return new SAPDataStoreObjectQuery(this, true);
	}

	/**
	 * Each query factory passes this service to the new query; the matching list overloads below
	 * accept these concrete query classes.
	 */
	public ISAPDataSourceQuery createDataSourceQuery() {
		return new SAPDataSourceQuery(this);
	}

	public ISAPDataStoreObjectQuery createDataStoreObjectQuery() {
		return new SAPDataStoreObjectQuery(this);
	}

	public ISAPInfoCubeQuery createInfoCubeQuery() {
		return new SAPInfoCubeQuery(this);
	}

	public ISAPInfoObjectQuery createInfoObjectQuery() {
		return new SAPInfoObjectQuery(this);
	}

	/**
	 * Derives the active table name of the advanced DataStore object through SAPBWUtil and reads
	 * that table's columns over HANA with RetrieveTableFields; no BAPI is called on this path.
	 */
	public List<ISAPTableFieldMetadata> getAdvancedDataStoreObjectDetailByName(String dataStoreObjectName) {
		String tableName = SAPBWUtil.getAdvancedDataStoreObjectActiveTableName(dataStoreObjectName);
		return getHanaConnection().execute(new RetrieveTableFields(tableName));
	}

	/**
	 * Rejects a null object here, then delegates with its name and source system, which
	 * getDataSourceDetailByName checks for null and emptiness.
	 */
	public ISAPDataSourceDetail getDataSourceDetail(ISAPDataSource dataSource) throws SAPException {
		if (dataSource == null) {
			throw new IllegalArgumentException("The given Data Source is null.");
		}
		return getDataSourceDetailByName(dataSource.getName(), dataSource.getSourceSystemName());
	}

	@Override
	public ISAPDataSourceDetail getDataSourceDetailByName(String dataSourceName, String sourceSystemName)
			throws SAPException {
		// A DataSource is identified by the pair of its name and its source system, so both must
		// be non-null and non-empty before the BAPI is prepared.
		if (dataSourceName == null) {
			throw new IllegalArgumentException("The given Data Source name is null.");
		}
		if (dataSourceName.isEmpty()) {
			throw new IllegalArgumentException("The given Data Source name is empty.");
		}
		if (sourceSystemName == null) {
			throw new IllegalArgumentException("The given Source System name is null.");
		}
		if (sourceSystemName.isEmpty()) {
			throw new IllegalArgumentException("The given Source System name is empty.");
		}
		JCoFunction function = getFunction("BAPI_DSOURCE_GETDETAIL");
		function.getImportParameterList().setValue("DATASOURCE", dataSourceName);
		function.getImportParameterList().setValue("SOURCESYSTEM", sourceSystemName);
		// checkReturnStructure runs only after a successful execute. A JCoException thrown in this
		// block is rethrown as SAPException: ERROR_COMMUNICATION when its group is
		// JCO_ERROR_COMMUNICATION, otherwise ERROR_BW_CALL, with the BAPI name and the object name
		// attached.
		try {
			executeFunction(function);
			checkReturnStructure(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION ? SAPException.ERROR_BW_CALL : SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.objectName(dataSourceName).build();
		}
		// The detail reads its name and source system back from the import parameters set above,
		// so it echoes the caller's input rather than values from the result.
		return getDataSourceDetail(function);
	}

	public ISAPDataStoreObjectDetail getDataStoreObjectDetail(ISAPDataStoreObject dataStoreObject)
			throws SAPException {
		if (dataStoreObject == null) {
			throw new IllegalArgumentException("The given DSO is null.");
		}
		return getDataStoreObjectDetailByName(dataStoreObject.getName());
	}

	@Override
	public ISAPDataStoreObjectDetail getDataStoreObjectDetailByName(String dataStoreObjectName) throws SAPException {
		if (dataStoreObjectName == null) {
			throw new IllegalArgumentException("The given DSO name is null.");
		}
		// Both a null and an empty name are rejected before any remote call is made.
		if (dataStoreObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given DSO name is empty.");
		}
		getLogger().info("Retrieving details of DSO '{}'", dataStoreObjectName);
		JCoFunction function = getFunction("BAPI_ODSO_GETDETAIL");
		function.getImportParameterList().setValue("ODSOBJECT", dataStoreObjectName);
		try {
			executeFunction(function);
			checkReturnStructure(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION ? SAPException.ERROR_BW_CALL : SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.objectName(dataStoreObjectName).build();
		}
		// Building the detail also looks up every InfoObject listed by the DSO, one BAPI call
		// each.
		return getDataStoreObjectDetail(function);
	}

	/**
	 * Each set query condition becomes one row on its own BAPI_DSOURCE_GETLIST selection table.
	 * Null, empty or a lone "*" counts as no condition, because a match-all pattern would not
	 * narrow the result; an unfiltered query therefore sends only SYSTEMTYPE.
	 */
	public List<ISAPDataSource> list(SAPDataSourceQuery query) throws SAPException {
		JCoFunction function = getFunction("BAPI_DSOURCE_GETLIST");
		String conditionOnName = query.getConditionOnName();
		String conditionOnDescr = query.getConditionOnDescription();
		SAPDataSourceType conditionOnType = query.getConditionOnType();
		String conditionOnSourceSystem = query.getConditionOnSourceSystem();
		function.getImportParameterList().setValue("SYSTEMTYPE", "B");
		if (conditionOnName != null && !conditionOnName.isEmpty() && !conditionOnName.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELDATASOURCE");
			addWhereClause(options, "DATASOURCELOW", conditionOnName);
		}
		if (conditionOnDescr != null && !conditionOnDescr.isEmpty() && !conditionOnDescr.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELTEXTLONG");
			addWhereClause(options, "TEXTLONGLOW", conditionOnDescr);
		}
		if (conditionOnSourceSystem != null && !conditionOnSourceSystem.isEmpty()
				&& !conditionOnSourceSystem.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELSOURCESYSTEM");
			addWhereClause(options, "SOURCESYSTEMLOW", conditionOnSourceSystem);
		}
		// The type has no text pattern of its own; SAPBWUtil turns the enum into its BW
		// identifier, which is then added as a pattern row in the same way as the text conditions.
		if (conditionOnType != null) {
			JCoTable options = function.getTableParameterList().getTable("SELDATATYPE");
			addWhereClause(options, "TYPELOW", SAPBWUtil.getDataSourceTypeId(conditionOnType));
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			// Communication failures get ERROR_COMMUNICATION and every other JCo group gets
			// ERROR_BW_CALL; no object name is attached because a list call has none.
			int errorCode;
			if (e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION) {
				errorCode = SAPException.ERROR_BW_CALL;
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(function.getName()).build();
		}
		// getDataSourceMap keys rows by their index in a TreeMap, so this list follows the row
		// order of DATASOURCELIST.
		return new ArrayList<>(getDataSourceMap(function).values());
	}

	/**
	 * Advanced queries are answered from HANA by listAdvancedDataStoreObject; all others go
	 * through BAPI_ODSO_GETLIST.
	 */
	public List<ISAPDataStoreObject> list(SAPDataStoreObjectQuery query) throws SAPException {
		if (query.isAdvanced()) {
			return listAdvancedDataStoreObject(query);
		}
		return listDataStoreObject(query);
	}

	/**
	 * Name and description become selection rows, while the type filter is passed as the TYPE
	 * import parameter. VERSION is always set from SAPBWUtil.getActiveVersion().
	 */
	public List<ISAPInfoObject> list(SAPInfoObjectQuery query) throws SAPException {
		JCoFunction function = getFunction("BAPI_IOBJ_GETLIST");
		String conditionOnName = query.getConditionOnName();
		String conditionOnDescr = query.getConditionOnDescription();
		SAPInfoObjectType conditionOnType = query.getType();
		function.getImportParameterList().setValue("VERSION", SAPBWUtil.getActiveVersion());
		if (conditionOnName != null && !conditionOnName.isEmpty() && !conditionOnName.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELINFOOBJECT");
			addWhereClause(options, "INFOOBJECTLOW", conditionOnName);
		}
		if (conditionOnDescr != null && !conditionOnDescr.isEmpty() && !conditionOnDescr.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELTEXTLONG");
			addWhereClause(options, "TEXTLONGLOW", conditionOnDescr);
		}
		if (conditionOnType != null) {
			function.getImportParameterList().setValue("TYPE",
					SAPBWUtil.getInfoObjectTypeId(conditionOnType));
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			// On this path a non-communication failure keeps the JCo error group itself as the
			// SAPException error code instead of ERROR_BW_CALL.
			int errorCode;
			if (e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION) {
				errorCode = e.getGroup();
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(function.getName()).build();
		}
		return new ArrayList<>(getInfoObjectMap(function).values());
	}

	/**
	 * Follows the InfoObject listing: name and description become pattern rows, the cube type goes
	 * into CUBETYPE, and OBJVERS is taken from SAPBWUtil.getActiveVersion().
	 */
	public List<ISAPInfoCube> list(SAPInfoCubeQuery query) throws SAPException {
		JCoFunction function = getFunction("BAPI_CUBE_GETLIST");
		String conditionOnName = query.getConditionOnName();
		String conditionOnDescr = query.getConditionOnDescription();
		SAPInfoCubeType conditionOnType = query.getType();
		function.getImportParameterList().setValue("OBJVERS", SAPBWUtil.getActiveVersion());
		if (conditionOnName != null && !conditionOnName.isEmpty() && !conditionOnName.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELINFOCUBE");
			addWhereClause(options, "INFOCUBELOW", conditionOnName);
		}
		if (conditionOnDescr != null && !conditionOnDescr.isEmpty() && !conditionOnDescr.equals("*")) {
			JCoTable options = function.getTableParameterList().getTable("SELTEXTLONG");
			addWhereClause(options, "TEXTLONGLOW", conditionOnDescr);
		}
		if (conditionOnType != null) {
			function.getImportParameterList().setValue("CUBETYPE",
					SAPBWUtil.getInfoCubeTypeId(conditionOnType));
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			// Same error-code choice as the InfoObject listing: the JCo group, or
			// ERROR_COMMUNICATION for communication failures.
			int errorCode;
			if (e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION) {
				errorCode = e.getGroup();
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(function.getName()).build();
		}
		return new ArrayList<>(getInfoCubeMap(function).values());
	}

	/**
	 * Fetches all active advanced DataStore object names from HANA and keeps those that matches
	 * accepts for the query's name condition. The description condition is not consulted here, and
	 * only the name is set on each result, so description, InfoArea and active state are not
	 * filled.
	 */
	protected List<ISAPDataStoreObject> listAdvancedDataStoreObject(SAPDataStoreObjectQuery query) {
		List<ISAPDataStoreObject> results = new LinkedList<>();
		List<String> objectNames = getHanaConnection().execute(new RetrieveActiveADSOs());
		for (String objectName : objectNames) {
			if (matches(objectName, query.getConditionOnName())) {
				SAPDataStoreObject result = new SAPDataStoreObject();
				result.setName(objectName);
				results.add(result);
			}
		}
		// The results hold their own references to the name strings, so emptying the HANA list
		// afterwards does not touch them.
		objectNames.clear();
		return results;
	}

	/**
	 * OBJVERS "A" is set only when a name or a description condition is present; with neither, the
	 * function runs with its import parameters as fetched.
	 */
	protected List<ISAPDataStoreObject> listDataStoreObject(SAPDataStoreObjectQuery query) throws SAPException {
		JCoFunction function = getFunction("BAPI_ODSO_GETLIST");
		String conditionOnName = query.getConditionOnName();
		String conditionOnDescr = query.getConditionOnDescription();
		if (conditionOnName != null && !conditionOnName.isEmpty() && !conditionOnName.equals("*")) {
			function.getImportParameterList().setValue("OBJVERS", "A");
			JCoTable options = function.getTableParameterList().getTable("SELODSOBJECT");
			addWhereClause(options, "ODSOBJECTLOW", conditionOnName);
		}
		if (conditionOnDescr != null && !conditionOnDescr.isEmpty() && !conditionOnDescr.equals("*")) {
			function.getImportParameterList().setValue("OBJVERS", "A");
			JCoTable options = function.getTableParameterList().getTable("SELTEXTLONG");
			addWhereClause(options, "TEXTLONGLOW", conditionOnDescr);
		}
		try {
			executeFunction(function);
		} catch (JCoException e) {
			int errorCode;
			if (e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION) {
				errorCode = SAPException.ERROR_BW_CALL;
			} else {
				errorCode = SAPException.ERROR_COMMUNICATION;
			}
			throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(function.getName()).build();
		}
		return new ArrayList<>(getDataStoreObjectMap(function).values());
	}

	/**
	 * Appends one range row. The pattern goes into the given LOW field, SIGN "I" includes matching
	 * entries and OPTION "CP" treats the value as a pattern, so "*" in a condition acts as a
	 * wildcard. Each call adds a new row, so two calls on the same table give two included
	 * patterns.
	 */
	protected void addWhereClause(JCoTable options, String fieldName, String condition) {
		options.appendRow();
		options.setValue(fieldName, condition);
		options.setValue("SIGN", "I");
		options.setValue("OPTION", "CP");
	}

	/**
	 * Reads DSHEADERATTR for description, modification time and type, and takes name and source
	 * system from the import parameters. It therefore expects the function that
	 * getDataSourceDetailByName has already filled and executed.
	 */
	protected ISAPDataSourceDetail getDataSourceDetail(JCoFunction function) throws SAPException {
		if (function == null) {
			throw new IllegalArgumentException("The given JCOFuntion is null.");
		}
		JCoStructure details = function.getExportParameterList()
				.getStructure("DSHEADERATTR");
		SAPDataSourceDetail dsDetail = new SAPDataSourceDetail();
		dsDetail.setDescription(BAPI_DSOURCE_GETDETAIL.DETAILS.getDescription(details));
		dsDetail.setLastModifiedAt(BAPI_DSOURCE_GETDETAIL.DETAILS.getLastModifiedAt(details));
		dsDetail.setName(function.getImportParameterList().getString("DATASOURCE"));
		dsDetail.setSourceSystemName(
				function.getImportParameterList().getString("SOURCESYSTEM"));
		dsDetail.setType(BAPI_DSOURCE_GETDETAIL.DETAILS.getType(details));
		dsDetail.setFields(new ArrayList<>(getDataSourceFieldsMap(function).values()));
		return dsDetail;
	}

	/**
	 * Rows are keyed by their index in DATASOURCEFIELDS, so the TreeMap keeps the BAPI's field
	 * order when its values are copied into a list.
	 */
	private Map<Integer, ISAPBWTableField> getDataSourceFieldsMap(JCoFunction function) {
		JCoTable table = function.getTableParameterList().getTable("DATASOURCEFIELDS");
		Map<Integer, ISAPBWTableField> fieldMap = new TreeMap<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			SAPBWTableField field = new SAPBWTableField();
			field.setLogicalName(BAPI_DSOURCE_GETDETAIL.FIELDS.getName(table));
			field.setLength(BAPI_DSOURCE_GETDETAIL.FIELDS.getLength(table));
			field.setType(BAPI_DSOURCE_GETDETAIL.FIELDS.getType(table));
			// The richest non-empty text wins: long, then medium, then short. If all three are
			// empty, no business description is set. For example, an empty TEXTLONG with
			// TEXTMEDIUM "Amount" gives "Amount".
			String textShort = table.getString("TEXTSHORT");
			String textMedium = table.getString("TEXTMEDIUM");
			String textLong = table.getString("TEXTLONG");
			if (textLong != null && !textLong.isEmpty()) {
				field.setBusinessDescription(textLong);
			} else if (textMedium != null && !textMedium.isEmpty()) {
				field.setBusinessDescription(textMedium);
			} else if (textShort != null && !textShort.isEmpty()) {
				field.setBusinessDescription(textShort);
			}
			field.setOutputLength(table.getInt("OUTPUTLEN"));
			// Scale is read only for BIG_DECIMAL and DOUBLE fields; fields of other types are not
			// given a scale here.
			if (field.getType() == SAPType.BIG_DECIMAL || field.getType() == SAPType.DOUBLE) {
				field.setScale(BAPI_DSOURCE_GETDETAIL.FIELDS.getScale(table));
			}
			fieldMap.put(i, field);
		}
		return fieldMap;
	}

	/**
	 * Copies header values from DETAILS. Key uniqueness is the negation of the key-not-unique
	 * flag, so a flag read as true gives setKeyUnique(false).
	 */
	protected ISAPDataStoreObjectDetail getDataStoreObjectDetail(JCoFunction function) throws SAPException {
		if (function == null) {
			throw new IllegalArgumentException("The given JCOFunction is null.");
		}
		JCoStructure details = function.getExportParameterList().getStructure("DETAILS");
		SAPDataStoreObjectDetail dsoDetail = new SAPDataStoreObjectDetail();
		dsoDetail.setActive(isTrue(BAPI_ODSO_GETDETAIL.DETAILS.getActiveState(details)));
		dsoDetail.setDescription(BAPI_ODSO_GETDETAIL.DETAILS.getDescription(details));
		dsoDetail.setInfoAreaName(BAPI_ODSO_GETDETAIL.DETAILS.getInfoAreaName(details));
		dsoDetail.setInMemoryOptimized(isTrue(BAPI_ODSO_GETDETAIL.DETAILS.getInMemoryOptimized(details)));
		dsoDetail.setInsertOnly(isTrue(BAPI_ODSO_GETDETAIL.DETAILS.getInsertOnly(details)));
		dsoDetail.setKeyUnique(!isTrue(BAPI_ODSO_GETDETAIL.DETAILS.getKeyNotUnique(details)));
		dsoDetail.setLastModifiedAt(BAPI_ODSO_GETDETAIL.DETAILS.getLastModifiedAt(details));
		dsoDetail.setLastModifiedBy(BAPI_ODSO_GETDETAIL.DETAILS.getLastModifiedBy(details));
		dsoDetail.setType(SAPBWUtil.getDataStoreObjectType(BAPI_ODSO_GETDETAIL.DETAILS.getObjectType(details)));
		dsoDetail.setOwner(BAPI_ODSO_GETDETAIL.DETAILS.getOwner(details));
		dsoDetail.setName(function.getImportParameterList().getString("ODSOBJECT"));
		JCoTable infoObjects = function.getTableParameterList().getTable("INFOOBJECTS");
		Map<Integer, ISAPInfoObjectField> fieldsByPosition = new TreeMap<>();
		// Each INFOOBJECTS row triggers a separate BAPI_IOBJ_GETDETAIL call, so a DSO with n
		// InfoObjects costs n extra round trips. A failing lookup ends the whole detail request
		// with its SAPException.
		for (int i = 0; i < infoObjects.getNumRows(); i++) {
			infoObjects.setRow(i);
			String infoObjectName = BAPI_ODSO_GETDETAIL.INFOOBJECTS.getInfoObjectName(infoObjects);
			int position = BAPI_ODSO_GETDETAIL.INFOOBJECTS.getPosition(infoObjects);
			ISAPInfoObjectField infoObjectField = getInfoObjectDetailByName(infoObjectName).asField();
			// InfoObjects flagged as exclusively attributes are left out. Fields are keyed by
			// their reported position, so the result follows position order whatever the row order
			// is, and when two rows share a position only the later one is kept.
			if (!infoObjectField.isExclusivelyAttribute()) {
				fieldsByPosition.put(position, infoObjectField);
			}
		}
		dsoDetail.setFields(new ArrayList<>(fieldsByPosition.values()));
		// The map only serves to sort by position and is cleared once its values are copied.
		fieldsByPosition.clear();
		return dsoDetail;
	}

	/**
	 * Maps INFOOBJECTLIST rows in row order, because the TreeMap is keyed by row index. The object
	 * type code is converted to the model enum by SAPBWUtil.getInfoObjectType.
	 */
	protected Map<Integer, ISAPInfoObject> getInfoObjectMap(JCoFunction function) {
		JCoTable iObjTable = function.getTableParameterList().getTable("INFOOBJECTLIST");
		Map<Integer, ISAPInfoObject> iObjMap = new TreeMap<>();
		for (int i = 0; i < iObjTable.getNumRows(); i++) {
			iObjTable.setRow(i);
			SAPInfoObject iObj = new SAPInfoObject();
			iObj.setDescription(BAPI_IOBJ_GETLIST.INFOOBJECTLIST.getDescription(iObjTable));
			iObj.setActive(isTrue(BAPI_IOBJ_GETLIST.INFOOBJECTLIST.getActiveState(iObjTable)));
			iObj.setName(BAPI_IOBJ_GETLIST.INFOOBJECTLIST.getInfoObjectName(iObjTable));
			iObj.setType(SAPBWUtil.getInfoObjectType(BAPI_IOBJ_GETLIST.INFOOBJECTLIST.getObjectType(iObjTable)));
			iObjMap.put(i, iObj);
		}
		return iObjMap;
	}

	/**
	 * Maps DATASOURCELIST rows in row order, converting the type code through
	 * SAPBWUtil.getDataSourceType.
	 */
	protected Map<Integer, ISAPDataSource> getDataSourceMap(JCoFunction function) {
		JCoTable table = function.getTableParameterList().getTable("DATASOURCELIST");
		Map<Integer, ISAPDataSource> dsMap = new TreeMap<>();
		for (int i = 0; i < table.getNumRows(); i++) {
			table.setRow(i);
			SAPDataSource ds = new SAPDataSource();
			ds.setDescription(BAPI_DSOURCE_GETLIST.RESULT_LIST.getDescription(table));
			ds.setName(BAPI_DSOURCE_GETLIST.RESULT_LIST.getName(table));
			ds.setSourceSystemName(BAPI_DSOURCE_GETLIST.RESULT_LIST.getSourceSystem(table));
			ds.setType(SAPBWUtil.getDataSourceType(BAPI_DSOURCE_GETLIST.RESULT_LIST.getType(table)));
			dsMap.put(i, ds);
		}
		return dsMap;
	}

	/**
	 * Only description, InfoArea, name and active state are filled from ODSOBJECTLIST; the DSO
	 * type is set only by the detail path.
	 */
	protected Map<Integer, ISAPDataStoreObject> getDataStoreObjectMap(JCoFunction function) {
		JCoTable dsoTable = function.getTableParameterList().getTable("ODSOBJECTLIST");
		Map<Integer, ISAPDataStoreObject> dsoMap = new TreeMap<>();
		for (int i = 0; i < dsoTable.getNumRows(); i++) {
			dsoTable.setRow(i);
			SAPDataStoreObject dso = new SAPDataStoreObject();
			dso.setDescription(BAPI_ODSO_GETLIST.ODSO_LIST.getDescription(dsoTable));
			dso.setInfoAreaName(BAPI_ODSO_GETLIST.ODSO_LIST.getInfoAreaName(dsoTable));
			dso.setName(BAPI_ODSO_GETLIST.ODSO_LIST.getDSOName(dsoTable));
			dso.setActive(isTrue(BAPI_ODSO_GETLIST.ODSO_LIST.getActiveState(dsoTable)));
			dsoMap.put(i, dso);
		}
		return dsoMap;
	}

	/**
	 * Same row-order mapping for INFOCUBELIST; the cube type is not filled at this stage.
	 */
	protected Map<Integer, ISAPInfoCube> getInfoCubeMap(JCoFunction function) {
		JCoTable infoCubeTable = function.getTableParameterList().getTable("INFOCUBELIST");
		Map<Integer, ISAPInfoCube> infoCubeMap = new TreeMap<>();
		for (int i = 0; i < infoCubeTable.getNumRows(); i++) {
			infoCubeTable.setRow(i);
			SAPInfoCube ic = new SAPInfoCube();
			ic.setDescription(BAPI_CUBE_GETLIST.RESULT_LIST.getDescription(infoCubeTable));
			ic.setInfoAreaName(BAPI_CUBE_GETLIST.RESULT_LIST.getInfoAreaName(infoCubeTable));
			ic.setName(BAPI_CUBE_GETLIST.RESULT_LIST.getInfoCubeName(infoCubeTable));
			ic.setActive(isTrue(BAPI_CUBE_GETLIST.RESULT_LIST.getActiveState(infoCubeTable)));
			infoCubeMap.put(i, ic);
		}
		return infoCubeMap;
	}

	/**
	 * Reads the attribute table's column list through the table metadata service and wraps each
	 * column as a BW field; the table name must be non-null and non-empty.
	 */
	@Override
	public List<ISAPBWTableField> getInfoObjectAttributeMetadata(ISAPInfoObjectAttributeDetail detail)
			throws SAPException {
		if (detail == null) {
			throw new IllegalArgumentException("The given attribute detail is null.");
		}
		if (detail.getTableName() == null || detail.getTableName().isEmpty()) {
			throw new IllegalArgumentException("The table name of the given attribute detail is null or empty.");
		}
		ISAPTableMetadata table = connection.getTableMetadataService().getTableMetadataByName(detail.getTableName());
		List<ISAPBWTableField> fields = new LinkedList<>();
		for (ISAPTableFieldMetadata field : table.getFields()) {
			SAPBWTableField bwField = new SAPBWTableField(field);
			String technicalName = bwField.getTechnicalName();
			// The logical name is derived before the exclusion check. Columns that
			// SAPBWUtil.excludeInfoObjectAttribute rejects are dropped, and the rest keep the
			// table's column order.
			bwField.setLogicalName(SAPBWUtil.getLogicalName(technicalName));
			if (SAPBWUtil.excludeInfoObjectAttribute(technicalName)) {
				continue; // Exclude attribute from field list
			}
			fields.add(bwField);
		}
		return fields;
	}

	public ISAPInfoObjectDetail getInfoObjectDetail(ISAPInfoObject infoObject) throws SAPException {
		if (infoObject == null) {
			throw new IllegalArgumentException("The given InfoObject is null.");
		}
		return getInfoObjectDetailByName(infoObject.getName());
	}

	@Override
	public ISAPInfoObjectDetail getInfoObjectDetailByName(String infoObjectName) throws SAPException {
		if (infoObjectName == null) {
			throw new IllegalArgumentException("The given InfoObject name is null.");
		}
		if (infoObjectName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoObject name is empty.");
		}
		// This method is also called once per field by the DSO and InfoCube detail methods, so
		// this log line appears for each of those fields.
		getLogger().info("Retrieving details of InfoObject '{}'", infoObjectName);
		JCoFunction function = getFunction("BAPI_IOBJ_GETDETAIL");
		function.getImportParameterList().setValue("VERSION", SAPBWUtil.getActiveVersion());
		function.getImportParameterList().setValue("INFOOBJECT", infoObjectName);
		try {
			executeFunction(function);
			checkReturnStructure(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION ? SAPException.ERROR_BW_CALL : SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.objectName(infoObjectName).build();
		}

		JCoStructure details = function.getExportParameterList().getStructure("DETAILS");
		SAPInfoObjectDetail infoObjectDetail = new SAPInfoObjectDetail();
		infoObjectDetail.setName(BAPI_IOBJ_GETDETAIL.DETAILS.getInfoObjectName(details));
		// The texts, attributes and hierarchies flags read here decide below which table names and
		// sub-flags are copied.
		infoObjectDetail.setTexts(BAPI_IOBJ_GETDETAIL.DETAILS.hasTexts(details));
		infoObjectDetail.setAttributes(BAPI_IOBJ_GETDETAIL.DETAILS.hasAttributes(details));
		infoObjectDetail.setHierarchies(BAPI_IOBJ_GETDETAIL.DETAILS.hasHierarchies(details));
		infoObjectDetail.setType(BAPI_IOBJ_GETDETAIL.DETAILS.getInfoObjectType(details));
		infoObjectDetail.setActive(BAPI_IOBJ_GETDETAIL.DETAILS.isActive(details));
		infoObjectDetail.setOwner(BAPI_IOBJ_GETDETAIL.DETAILS.getOwner(details));
		infoObjectDetail.setLastModifiedBy(BAPI_IOBJ_GETDETAIL.DETAILS.getLastModifiedBy(details));
		infoObjectDetail.setLastModifiedAt(BAPI_IOBJ_GETDETAIL.DETAILS.getLastModifiedAt(details));
		infoObjectDetail.setLowerCaseAllowed(BAPI_IOBJ_GETDETAIL.DETAILS.isLowerCase(details));
		infoObjectDetail.setDescription(BAPI_IOBJ_GETDETAIL.DETAILS.getDescription(details));
		infoObjectDetail.setFieldName(BAPI_IOBJ_GETDETAIL.DETAILS.getFieldName(details));
		// ATRONLYFL sets the exclusively-attribute flag; getDataStoreObjectDetail drops fields
		// whose isExclusivelyAttribute() is true.
		infoObjectDetail.setExclusivelyAttribute(SAPUtil.isTrue(details.getString("ATRONLYFL")));

		// The array has one slot per row, and each active row is placed at its 1-based POSITION
		// minus one; inactive rows leave their slot null and are filtered out below. For example,
		// active rows reporting positions 2 and 1 fill slots 1 and 0, so the list comes out in
		// position order, not row order.
		JCoTable attributeTable = function.getTableParameterList().getTable("ATTRIBUTES");
		String[] attributes = new String[attributeTable.getNumRows()];
		for (int i = 0; i < attributeTable.getNumRows(); i++) {
			attributeTable.setRow(i);
			if (BAPI_IOBJ_GETDETAIL.ATTRIBUTES.isActive(attributeTable)) {
				int position = BAPI_IOBJ_GETDETAIL.ATTRIBUTES.getPosition(attributeTable).intValue() - 1;
				attributes[position] = BAPI_IOBJ_GETDETAIL.ATTRIBUTES.getName(attributeTable);
			}
		}

		// Compound names are placed by position in the same way, with inactive rows dropped by the
		// null filter.
		JCoTable compoundTable = function.getTableParameterList().getTable("COMPOUNDS");
		String[] compounds = new String[compoundTable.getNumRows()];
		for (int i = 0; i < compoundTable.getNumRows(); i++) {
			compoundTable.setRow(i);
			if (BAPI_IOBJ_GETDETAIL.COMPOUNDS.isActive(compoundTable)) {
				int position = BAPI_IOBJ_GETDETAIL.COMPOUNDS.getPosition(compoundTable).intValue() - 1;
				compounds[position] = BAPI_IOBJ_GETDETAIL.COMPOUNDS.getName(compoundTable);
			}
		}

		infoObjectDetail.setAttributeNames(
				Stream.of(attributes).filter(Objects::nonNull).collect(Collectors.toList()));
		infoObjectDetail.setCompoundNames(
				Stream.of(compounds).filter(Objects::nonNull).collect(Collectors.toList()));
		// Attribute, hierarchy and text properties are copied only when the matching flag is set;
		// otherwise those properties are left as SAPInfoObjectDetail initialised them.
		if (infoObjectDetail.hasAttributes()) {
			infoObjectDetail.setTimeDependentAttr(BAPI_IOBJ_GETDETAIL.DETAILS.isTimeDependentAttr(details));
			infoObjectDetail.setAttributeTableName(BAPI_IOBJ_GETDETAIL.DETAILS.getAttributeTableName(details));
		}
		if (infoObjectDetail.hasHierarchies()) {
			infoObjectDetail.setHierarchyTableName(details.getString("HIETAB"));
			infoObjectDetail.setReferenceCharacteristic(BAPI_IOBJ_GETDETAIL.DETAILS.getReferenceCharacteristic(details));
			infoObjectDetail.setTimeDependentHierarchy(SAPUtil.isTrue(details.getString("HIENMTFL")));
		}
		if (infoObjectDetail.hasTexts()) {
			infoObjectDetail.setLanguageDependentText(BAPI_IOBJ_GETDETAIL.DETAILS.isLanguageDependentText(details));
			infoObjectDetail.setLongText(BAPI_IOBJ_GETDETAIL.DETAILS.hasLongText(details));
			infoObjectDetail.setMediumText(BAPI_IOBJ_GETDETAIL.DETAILS.hasMediumText(details));
			infoObjectDetail.setShortText(BAPI_IOBJ_GETDETAIL.DETAILS.hasShortText(details));
			infoObjectDetail.setTextsTableName(BAPI_IOBJ_GETDETAIL.DETAILS.getTextTableName(details));
			infoObjectDetail.setTimeDependentText(BAPI_IOBJ_GETDETAIL.DETAILS.isTimeDependentText(details));
		}
		// A zero LENG or OUTPUTLEN is stored as null, and the scale is stored only when LENG is
		// non-zero. For example, LENG 0 with DECIMALS 2 gives a null length and a null scale.
		int length = details.getInt("LENG");
		int outputLength = details.getInt("OUTPUTLEN");
		int scale = details.getInt("DECIMALS");
		// The DATATP code is converted with the IDoc field type mapping, so InfoObject types use
		// the same SAPType conversion as IDoc fields.
		SAPType type = SAPIDocUtil.getIDocFieldType(details.getString("DATATP"));
		infoObjectDetail.setLength(length != 0 ? length : null);
		infoObjectDetail.setOutputLength(outputLength != 0 ? outputLength : null);
		infoObjectDetail.setScale(length != 0 ? scale : null);
		infoObjectDetail.setType(type);
		return infoObjectDetail;
	}

	/**
	 * Builds the hierarchy field list from two tables: the InfoObject's own hierarchy table minus
	 * excluded columns, then selected RSHIEDIR columns. Here the technical name is kept as the
	 * logical name, unlike the attribute and text methods.
	 */
	@Override
	public List<ISAPBWTableField> getInfoObjectHierarchyMetadata(ISAPInfoObjectHierarchyDetail detail)
			throws SAPException {
		if (detail == null) {
			throw new IllegalArgumentException("The given hierarchy detail is null.");
		}
		if (detail.getTableName() == null || detail.getTableName().isEmpty()) {
			throw new IllegalArgumentException("The table name of the given hierarchy detail is null or empty.");
		}
		ISAPTableMetadataService tableMetadataService = connection.getTableMetadataService();
		ISAPTableMetadata table = tableMetadataService.getTableMetadataByName(detail.getTableName());
		List<ISAPBWTableField> fields = new LinkedList<>();
		for (ISAPTableFieldMetadata field : table.getFields()) {
			if (SAPBWUtil.excludeInfoObjectAttribute(field.getName())) {
				continue;
			}
			SAPBWTableField bwTableField = new SAPBWTableField(field);
			bwTableField.setLogicalName(field.getName());
			fields.add(bwTableField);
		}
		// Add selected fields from the RSHIEDIR table
		table = tableMetadataService.getTableMetadataByName("RSHIEDIR");
		// Only these four RSHIEDIR columns are added; every other column of that table is skipped.
		Set<String> allowedFieldNames = new HashSet<>();
		allowedFieldNames.add("HIENM");
		allowedFieldNames.add("VERSION");
		allowedFieldNames.add("DATETO");
		allowedFieldNames.add("DATEFROM");
		for (ISAPTableFieldMetadata field : table.getFields()) {
			if (!allowedFieldNames.contains(field.getName())) {
				continue;
			}
			SAPBWTableField bwTableField = new SAPBWTableField(field);
			bwTableField.setLogicalName(field.getName());
			fields.add(bwTableField);
		}
		// The combined list is sorted by the natural order of ISAPBWTableField, so the final order
		// comes from that comparison rather than from the table a field came from.
		Collections.sort(fields);
		return fields;
	}

	/**
	 * Unlike the attribute metadata, no column is excluded: every column of the text table is
	 * kept, with a logical name from SAPBWUtil.getLogicalName.
	 */
	@Override
	public List<ISAPBWTableField> getInfoObjectTextMetadata(ISAPInfoObjectTextDetail detail) throws SAPException {
		if (detail == null) {
			throw new IllegalArgumentException("The given text detail is null.");
		}
		if (detail.getTableName() == null || detail.getTableName().isEmpty()) {
			throw new IllegalArgumentException("The table name of the given text detail is null or empty.");
		}
		ISAPTableMetadata table = connection.getTableMetadataService().getTableMetadataByName(detail.getTableName());
		List<ISAPBWTableField> fields = new LinkedList<>();
		for (ISAPTableFieldMetadata field : table.getFields()) {
			SAPBWTableField bwField = new SAPBWTableField(field);
			bwField.setLogicalName(SAPBWUtil.getLogicalName(bwField.getTechnicalName()));
			fields.add(bwField);
		}
		return fields;
	}

	/**
	 * Rejects a null cube, then delegates by name, which is checked again for null and emptiness.
	 */
	public ISAPInfoCubeDetail getInfoCubeDetail(ISAPInfoCube infoCube) throws SAPException {
		if (infoCube == null) {
			throw new IllegalArgumentException("The given Info Cube is null.");
		}
		return getInfoCubeDetailByName(infoCube.getName());
	}

	@Override
	public ISAPInfoCubeDetail getInfoCubeDetailByName(String infoCubeName) throws SAPException {
		if (infoCubeName == null) {
			throw new IllegalArgumentException("The given InfoCube name is null.");
		}
		if (infoCubeName.isEmpty()) {
			throw new IllegalArgumentException("The given InfoCube name is empty.");
		}
		// The cube is read in the version returned by SAPBWUtil.getActiveVersion(), the same
		// version used for the InfoObject and cube listings.
		JCoFunction function = getFunction("BAPI_CUBE_GETDETAIL");
		function.getImportParameterList().setValue("INFOCUBE", infoCubeName);
		function.getImportParameterList().setValue("OBJVERS", SAPBWUtil.getActiveVersion());
		try {
			executeFunction(function);
			checkReturnStructure(function);
		} catch (JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(e.getGroup() != JCoException.JCO_ERROR_COMMUNICATION ? SAPException.ERROR_BW_CALL : SAPException.ERROR_COMMUNICATION).bapiName(function.getName())
					.objectName(infoCubeName).build();
		}

		JCoStructure details = function.getExportParameterList().getStructure("DETAILS");
		SAPInfoCubeDetail icDetail = new SAPInfoCubeDetail();
		icDetail.setActive(BAPI_CUBE_GETDETAIL.DETAILS.isActive(details));
		icDetail.setDescription(BAPI_CUBE_GETDETAIL.DETAILS.getDescription(details));
		icDetail.setInfoAreaName(BAPI_CUBE_GETDETAIL.DETAILS.getInfoAreaName(details));
		icDetail.setLastModifiedAt(BAPI_CUBE_GETDETAIL.DETAILS.getLastModifiedAt(details));
		icDetail.setLastModifiedBy(BAPI_CUBE_GETDETAIL.DETAILS.getLastModifiedBy(details));
		icDetail.setName(function.getImportParameterList().getString("INFOCUBE"));
		icDetail.setOwner(BAPI_CUBE_GETDETAIL.DETAILS.getOwner(details));
		icDetail.setType(BAPI_CUBE_GETDETAIL.DETAILS.getInfoCubeType(details));

		JCoTable infoObjects = function.getTableParameterList().getTable("INFOOBJECTS");
		// The list is presized to the row count; skipped rows only leave unused capacity.
		List<ISAPInfoObjectField> fields = new ArrayList<>(infoObjects.getNumRows());
		for (int i = 0; i < infoObjects.getNumRows(); i++) {
			infoObjects.setRow(i);
			// Rows whose ATRNAVFL is true are skipped before any lookup, so they cost no extra
			// call.
			if (SAPUtil.isTrue(infoObjects.getString("ATRNAVFL"))) {
				continue;
			}
			String infoObjectName = infoObjects.getString("INFOOBJECT");
			// Each remaining InfoObject costs one BAPI_IOBJ_GETDETAIL call through the
			// connection's BW metadata service. Data packet characteristics are then dropped, and
			// the kept fields follow INFOOBJECTS row order.
			ISAPInfoObjectDetail infoObjectDetail = connection.getBWMetadataService()
					.getInfoObjectDetailByName(infoObjectName);
			// Skip InfoObjects of type data packet characteristic
			if (infoObjectDetail.getType() != SAPInfoObjectType.DATA_PACKET_CHARACTERISTIC) {
				fields.add(infoObjectDetail.asField());
			}
		}
		icDetail.setFields(fields);
		return icDetail;
	}
}
