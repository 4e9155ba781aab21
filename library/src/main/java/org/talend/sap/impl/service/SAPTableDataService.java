/*
 * Reads SAP table contents over JCo remote function calls, using either RFC_READ_TABLE or a custom
 * function module, as chosen once by a constructor flag or a connection property. getTableData
 * fills the request through the protected set* helpers, runs it, maps JCo error keys to
 * SAPException codes, and returns the raw data table with a field list and name-keyed length and
 * offset maps. batch sends a join built by createJoin to a batch function module, which writes its
 * output to files, and returns an index-based reader that fetches those files through an FTP
 * client. Each helper branches on useCustomFunction, because the two function modules name their
 * parameters differently.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.talend.sap.TalendFTPClient;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.table.SAPBatchDataIndexBased;
import org.talend.sap.impl.model.table.SAPTableData;
import org.talend.sap.impl.model.table.SAPTableField;
import org.talend.sap.impl.model.table.SAPTableJoin;
import org.talend.sap.impl.model.table.SAPTableJoinField;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPBatchData;
import org.talend.sap.model.table.ISAPTableData;
import org.talend.sap.model.table.ISAPTableField;
import org.talend.sap.model.table.ISAPTableJoin;
import org.talend.sap.model.table.ISAPTableJoinField;
import org.talend.sap.service.ISAPTableDataService;

/**
 * This class provides access to SAP table data.
 */
public class SAPTableDataService extends AbstractSAPService implements ISAPTableDataService {

    /**
     * Connector tokens used to split a WHERE condition; the surrounding spaces keep words such as
     * "brand" or "color" from being split.
     */
    private static final String TOKEN_AND = " and ";

    private static final String TOKEN_OR = " or ";

    /**
     * Final, so the function module and every parameter name stay fixed for the life of the
     * service.
     */
    private final boolean useCustomFunction;

    /**
     * Constructor.
     */
    public SAPTableDataService(final SAPConnection connection) {
        super(connection);
        // Reads the "api.use_z_talend_read_table" connection property, which defaults to false.
        useCustomFunction = useCustomFunction();
    }

    /**
     * Constructor.
     */
    public SAPTableDataService(final SAPConnection connection, final boolean useCustomFunction) {
        super(connection);
        this.useCustomFunction = useCustomFunction;
    }

    /**
     * Starts a server-side batch export of the join and returns a reader over its output files;
     * the FTP client is created before any SAP call, and on a JCo failure it is closed before the
     * exception is rethrown.
     */
    public ISAPBatchData batch(final SAPTableJoin join, String path, final String prefix, final String remotePath)
            throws SAPException {
        // Normalises a non-empty path to end in a slash, e.g. "/out/data" becomes "/out/data/";
        // null and empty stay as they are and select the prefix branch below.
        if (path != null && !path.isEmpty() && !path.endsWith("/")) {
            path += "/";
        }

        TalendFTPClient ftpClient;
        try {
            ftpClient = join.createClient();
        } catch (IOException e) {
            // Only the IOException's message is carried into the unchecked exception.
            throw new RuntimeException(e.getMessage());
        }

        final JCoFunction function = getFunction("/CMT/TLND_TABLE_JOIN_BATCH");

        final JCoTable fields = function.getImportParameterList().getTable("IT_FIELDS");
        // REPLACE_CNTRL is marked only when the function's field structure has that column, the
        // field is a STRING and the field asks for replacement.
        boolean replaceControlCharacter = supportsContralCharacterReplace(fields);
        for (final ISAPTableJoinField field : join.fields()) {
            fields.appendRow();
            fields.setValue("TABLENAME", field.getTableName());
            fields.setValue("FIELDNAME", field.getFieldName());
            fields.setValue("ALIASNAME", field.getAlias());
            if (replaceControlCharacter && field.getType() == SAPType.STRING && field.isReplaceControlCharacter()) {
                fields.setValue("REPLACE_CNTRL", "X");
            }
        }
        function.getImportParameterList().setValue("IV_FROM_STATEMENT", join.from());
        function.getImportParameterList().setValue("IV_WHERE_CLAUSE", join.where());
        function.getImportParameterList().setValue("IV_FETCHSIZE", join.fetchSize());

        // An explicit path wins and sends the prefix as IV_FILE; without a path, a non-blank
        // prefix is trimmed and sent as IV_PREFIX; with neither, no file parameters are set.
        if (path != null && !path.isEmpty()) {
            function.getImportParameterList().setValue("IV_PATH", path);
            function.getImportParameterList().setValue("IV_FILE", prefix);
        } else if (prefix != null && !prefix.trim().isEmpty()) {
            function.getImportParameterList().setValue("IV_PREFIX", prefix.trim());
        }

        try {
            executeFunction(function);
            checkReturn(function);
        } catch (final JCoException e) {
            ftpClient.close();
            throw SAPUtil.createExceptionBuilder(e).bapiName(function.getName()).build();
        }
        // Runs only after a successful call, so the join's fields get the lengths and types that
        // SAP reports.
        correctLengthAndType(function, join);

        // Stay null when the export list lacks the job fields, and are passed on to the reader as
        // they are.
        String jobName = null;
        String jobCount = null;
        try {
            // the job fields may be missing from the export list, so failures are ignored
            jobName = function.getExportParameterList().getString("EV_JOBNAME");
            jobCount = function.getExportParameterList().getString("EV_JOBCOUNT");
        } catch (Exception e) {
        }

        if (path != null && !path.isEmpty()) {
            // Output files are matched as the prefix, then eight digits, an underscore and six
            // digits, all separated by underscores; the prefix goes into the pattern unquoted.
            String regex = prefix + "_(\\d{8})_(\\d{6})";
            return new SAPBatchDataIndexBased(join, ftpClient, remotePath != null ? remotePath : path, prefix,
                    regex, join.fields(), join.getStartTimeoutInMs(), join.getWaitTimeoutInMs(), jobName, jobCount);
        } else {
            // Without a path, SAP chooses the location and filename head; the head is quoted so
            // that it matches literally. In both branches a non-null remotePath replaces the path
            // used to fetch files.
            final String exportedPath = function.getExportParameterList().getString("EV_PATH");
            final String exportedFilename = function.getExportParameterList().getString("EV_FILENAME_HEAD");
            String regex = Pattern.quote(exportedFilename);
            return new SAPBatchDataIndexBased(join, ftpClient, remotePath != null ? remotePath : exportedPath,
                    exportedFilename, regex, join.fields(), join.getStartTimeoutInMs(), join.getWaitTimeoutInMs(),
                    jobName, jobCount);
        }
    }

    /**
     * Pairs row i of ET_FIELDS with join field i by position, so the export must list fields in
     * the same order as join.fields() and have no more rows than it; each field must be a
     * SAPTableJoinField, and LENGTH must parse as an integer, or a runtime exception is thrown.
     */
    private void correctLengthAndType(final JCoFunction function, final SAPTableJoin join) {
        final List<ISAPTableJoinField> joinFields = join.fields();
        final JCoTable exportFields = function.getExportParameterList().getTable("ET_FIELDS");
        for (int i = 0; i < exportFields.getNumRows(); i++) {
            exportFields.setRow(i);
            final String fieldType = exportFields.getString("TYPE");
            final Integer length = Integer.valueOf(exportFields.getString("LENGTH"));
            final SAPType sapType = SAPUtil.getFieldType(fieldType, length);
            final SAPTableJoinField joinField = (SAPTableJoinField) joinFields.get(i);
            joinField.setLength(length);
            joinField.setType(sapType);
        }
    }

    @Override
    public ISAPTableJoin createJoin() {
        // The join keeps a reference to this service; it is meant to be passed back to batch.
        return new SAPTableJoin(this);
    }

    @Override
    public ISAPTableData getTableData(final String tableName, final List<String> fieldNames, final String condition)
            throws SAPException {
        return getTableData(tableName, fieldNames, condition, null);
    }

    @Override
    public ISAPTableData getTableData(final String tableName, final List<String> fieldNames, final String condition,
            final Integer maxRows) throws SAPException {
        return getTableData(tableName, fieldNames, condition, maxRows, null);
    }

    @Override
    public ISAPTableData getTableData(final String tableName, final List<String> fieldNames, final String condition,
            final Integer maxRows, final Integer skipCount) throws SAPException {
        // This chain of overloads defaults to no row limit, no skip and a custom maximum length of
        // 0; 0 passes the non-negative check, so the custom function receives IV_MAX_STRING_LENGTH
        // = 0.
        return getTableData(tableName, fieldNames, condition, maxRows, skipCount, 0);
    }

    public ISAPTableData getTableData(final String tableName, final List<String> fieldNames, final String condition,
            final Integer maxRows, final Integer skipCount, final Integer customMaxLength) throws SAPException {
        // Null and empty table names are rejected before any remote call is made.
        if (tableName == null) {
            throw new IllegalArgumentException("The given table name is null.");
        }
        if (tableName.isEmpty()) {
            throw new IllegalArgumentException("The given table name is empty.");
        }

        final String functionName = useCustomFunction ? "/CMT/TLND_TABLE" : "RFC_READ_TABLE";
        JCoFunction function;
        try {
            function = getFunction(functionName);
        } catch (SAPException e) {
            // Only a missing custom module becomes an unchecked exception with install
            // instructions; every other SAPException, and a missing RFC_READ_TABLE, is rethrown
            // unchanged.
            if (e.getErrorCode() == SAPException.ERROR_BAPI_NOT_AVAILABLE && useCustomFunction) {
                StringBuilder messageBuilder = new StringBuilder(256);
                messageBuilder.append("Function module Z_TALEND_READ_TABLE is not available, ");
                messageBuilder.append("you need to install the custom SAP module first. ");
                messageBuilder.append("A readme.txt can be found in <Studio Installation>/plugins/org.talend.libraries.sap/resources");

                throw new RuntimeException(messageBuilder.toString());
            } else {
                throw e;
            }
        }
        setQueryTable(function, tableName);
        setFields(function, fieldNames);
        setWhereClause(function, condition);
        setMaxRows(function, maxRows);
        setSkipCount(function, skipCount);
        setCustomMaxLength4CustomFunction(function, customMaxLength);

        // Known JCo error keys map to specific error codes, and an over-long condition counts as
        // an invalid one; any other key is reported as a communication error.
        try {
            executeFunction(function);
        } catch (final JCoException e) {
            int errorCode;
            if (e.getKey().equals("DATA_BUFFER_EXCEEDED")) {
                errorCode = SAPException.ERROR_TABLE_DATA_BUFFER_EXCEEDED;
            } else if (e.getKey().equals("FIELD_NOT_VALID")) {
                errorCode = SAPException.ERROR_TABLE_FIELD_INVALID;
            } else if (e.getKey().equals("NOT_AUTHORIZED")) {
                errorCode = SAPException.ERROR_NOT_AUTHORIZED;
            } else if (e.getKey().equals("OPTION_NOT_VALID") || SAPUtil.isConditionTooLong(e)) {
                errorCode = SAPException.ERROR_TABLE_CONDITION_INVALID;
            } else if (e.getKey().equals("TABLE_NOT_AVAILABLE")) {
                errorCode = SAPException.ERROR_TABLE_NOT_AVAILABLE;
            } else {
                errorCode = SAPException.ERROR_COMMUNICATION;
            }
            throw SAPUtil.createExceptionBuilder(e).errorCode(errorCode).bapiName(functionName).tableName(tableName)
                    .build();
        }

        final JCoTable fields = getFieldsTable(function);

        final List<ISAPTableField> fieldList = new ArrayList<>(fields.getNumRows());
        // The initial capacity equals the row count and the load factor is 1, so filling the maps
        // never triggers a rehash.
        final Map<String, Integer> lengthIndex = new HashMap<>(fields.getNumRows(), 1);
        final Map<String, Integer> offsetIndex = new HashMap<>(fields.getNumRows(), 1);

        // Offsets accumulate from the previous field's length, e.g. lengths 10, 4 and 8 give
        // offsets 0, 10 and 14. A duplicated field name still chains correctly, but the maps keep
        // only its last length and offset.
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);

            final String fieldName = fields.getString("FIELDNAME");
            final String fieldText = fields.getString("FIELDTEXT");
            final String fieldType = fields.getString("TYPE");
            final Integer length = Integer.valueOf(fields.getString("LENGTH"));
            final Integer offset;
            if (i == 0) {
                offset = 0;
            } else {
                final ISAPTableField field = fieldList.get(i - 1);
                final int prevLength = lengthIndex.get(field.getName());
                final int prevOffset = offsetIndex.get(field.getName());
                offset = prevOffset + prevLength;
            }
            lengthIndex.put(fieldName, length);
            offsetIndex.put(fieldName, offset);

            final SAPTableField field = new SAPTableField();
            field.setBusinessName(fieldText);
            field.setName(fieldName);
            field.setType(SAPUtil.getFieldType(fieldType, length));
            fieldList.add(field);
        }

        // The raw data table is wrapped as returned, with the field list and the two maps set
        // beside it.
        final SAPTableData tableData = new SAPTableData(getDataTable(function));
        tableData.setBapiName(functionName);
        tableData.setFieldList(fieldList);
        tableData.setLengthIndex(lengthIndex);
        tableData.setOffsetIndex(offsetIndex);
        tableData.setTableName(tableName);
        return tableData;
    }

    /**
     * The custom function returns data in its export list (ET_DATA); RFC_READ_TABLE returns it in
     * its table list (DATA).
     */
    protected JCoTable getDataTable(final JCoFunction function) {
        if (useCustomFunction) {
            return function.getExportParameterList().getTable("ET_DATA");
        } else {
            return function.getTableParameterList().getTable("DATA");
        }
    }

    /**
     * The same split as getDataTable: ET_FIELDS is in the export list for the custom function, and
     * FIELDS is in the table list otherwise.
     */
    protected JCoTable getFieldsTable(final JCoFunction function) {
        if (useCustomFunction) {
            return function.getExportParameterList().getTable("ET_FIELDS");
        } else {
            return function.getTableParameterList().getTable("FIELDS");
        }
    }

    protected void setFields(final JCoFunction function, final List<String> fieldNames) {
        // A null or empty list adds no rows, so the function module decides which fields to
        // return.
        if (fieldNames != null && !fieldNames.isEmpty()) {
            final JCoTable fields;
            if (useCustomFunction) {
                fields = function.getImportParameterList().getTable("IT_FIELDS");
            } else {
                fields = function.getTableParameterList().getTable("FIELDS");
            }
            for (final String fieldName : fieldNames) {
                addField(fields, fieldName);
            }
        }
    }

    protected void setMaxRows(final JCoFunction function, final Integer maxRows) {
        // Only a positive value is sent; null, 0 or a negative count leaves the row limit unset.
        if (maxRows != null && maxRows > 0) {
            if (useCustomFunction) {
                function.getImportParameterList().setValue("IV_ROWCOUNT", maxRows.intValue());
            } else {
                function.getImportParameterList().setValue("ROWCOUNT", maxRows.intValue());
            }
        }
    }

    protected void setQueryTable(final JCoFunction function, final String tableName) {
        if (useCustomFunction) {
            function.getImportParameterList().setValue("IV_QUERY_TABLE", tableName);
        } else {
            function.getImportParameterList().setValue("QUERY_TABLE", tableName);
        }
    }

    protected void setSkipCount(final JCoFunction function, final Integer skipCount) {
        // As with maxRows, only a positive skip count is sent.
        if (skipCount != null && skipCount > 0) {
            if (useCustomFunction) {
                function.getImportParameterList().setValue("IV_ROWSKIPS", skipCount.intValue());
            } else {
                function.getImportParameterList().setValue("ROWSKIPS", skipCount.intValue());
            }
        }
    }

    protected void setCustomMaxLength4CustomFunction(final JCoFunction function, final Integer customMaxLength) {
        // Applies only to the custom function; RFC_READ_TABLE receives no length setting.
        if (customMaxLength != null && customMaxLength >= 0) {
            if (useCustomFunction) {
                function.getImportParameterList().setValue("IV_MAX_STRING_LENGTH", customMaxLength.intValue());
            }
        }
    }

    protected void setWhereClause(final JCoFunction function, final String condition) {
        // The custom function takes the whole condition as one string, null included;
        // RFC_READ_TABLE gets one OPTIONS row per part in column 0, and a null condition adds no
        // rows.
        if (useCustomFunction) {
            function.getImportParameterList().setValue("IV_WHERE_CLAUSE", condition);
        } else {
            final JCoTable options = function.getTableParameterList().getTable("OPTIONS");
            if (condition != null) {
                final List<String> parts = splitConditionIntoParts(condition);
                for (final String part : parts) {
                    options.appendRow();
                    options.setValue(0, part);
                }
            }
        }
    }

    /**
     * Searches a lower-cased copy so the connectors match in any case, but cuts the original, so
     * each part keeps its case. Each cut falls on the space before a connector, and the next part
     * starts with the connector word. E.g. "A = 1 AND B = 2 or C = 3" gives "A = 1", "AND B = 2"
     * and "or C = 3". The last branch covers the case where exactly one connector is still found.
     */
    protected List<String> splitConditionIntoParts(final String condition) {
        final String loweredCondition = condition.toLowerCase();
        final List<String> parts = new LinkedList<String>();
        int fromIndex = 0;
        while (fromIndex < condition.length()) {
            final int and = loweredCondition.indexOf(TOKEN_AND, fromIndex);
            final int or = loweredCondition.indexOf(TOKEN_OR, fromIndex);
            if (and == -1 && or == -1) {
                parts.add(condition.substring(fromIndex));
                break;
            } else if (and != -1 && and < or) {
                parts.add(condition.substring(fromIndex, and));
                fromIndex = and + 1;
            } else if (or != -1 && or < and) {
                parts.add(condition.substring(fromIndex, or));
                fromIndex = or + 1;
            } else {
                parts.add(condition.substring(fromIndex, and != -1 ? and : or));
                fromIndex = (and != -1 ? and : or) + 1;
            }
        }
        return parts;
    }

    protected boolean supportsContralCharacterReplace(final JCoTable fields) {
        // Checks the column in the table's metadata, so the request works whether or not the
        // structure has it.
        return fields.getMetaData().hasField("REPLACE_CNTRL");
    }

    protected boolean useCustomFunction() {
        return useCustomFunction(connection.getProperties());
    }

    protected boolean useCustomFunction(final Properties properties) {
        // Any value other than a case-insensitive "true" gives false.
        return Boolean.parseBoolean(properties.getProperty("api.use_z_talend_read_table", "false"));
    }

}
