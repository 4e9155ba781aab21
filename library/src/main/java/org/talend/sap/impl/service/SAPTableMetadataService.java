/*
 * Reads table metadata from an SAP system through remote function calls on the connection's
 * destination. Relation lookup and table search run RFC_READ_TABLE on dictionary tables: they fill
 * FIELDS with the columns to return and OPTIONS with WHERE rows, execute, then split each packed
 * DATA row with offset and length maps built from FIELDS. Field metadata comes from
 * DDIF_FIELDINFO_GET, whose DFIES_TAB rows map one-to-one onto field entries. Every method turns a
 * JCoException into an SAPException carrying an error code, the function name and the queried
 * table.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.model.table.SAPTable;
import org.talend.sap.impl.model.table.SAPTableFieldMetadata;
import org.talend.sap.impl.model.table.SAPTableMetadata;
import org.talend.sap.impl.model.table.SAPTableRelation;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTable;
import org.talend.sap.model.table.ISAPTableFieldMetadata;
import org.talend.sap.model.table.ISAPTableMetadata;
import org.talend.sap.model.table.ISAPTableRelation;
import org.talend.sap.service.ISAPTableMetadataService;

public class SAPTableMetadataService extends AbstractSAPService implements ISAPTableMetadataService {

    /**
     * Instantiates a new table metadata service.
     *
     * @param connection the connection
     */
    public SAPTableMetadataService(SAPConnection connection) {
        super(connection);
    }

    /**
     * Returns one relation per DD08L row whose CHECKTABLE equals tableName, built from that row's
     * TABNAME, FIELDNAME and CHECKFLAG; no matching row gives an empty list.
     */
    public List<ISAPTableRelation> getForeignKeyRelations(String tableName) throws SAPException {
        if (tableName == null) {
            throw new IllegalArgumentException("The given table name is null.");
        }
        JCoFunction function = getFunction("RFC_READ_TABLE");
        function.getImportParameterList().setValue("QUERY_TABLE", "DD08L");
        JCoTable fields = function.getTableParameterList().getTable("FIELDS");
        addField(fields, "TABNAME");
        addField(fields, "FIELDNAME");
        addField(fields, "CHECKFLAG");
        JCoTable options = function.getTableParameterList().getTable("OPTIONS");
        // The name is matched with = rather than LIKE, so an asterisk stays literal; a name that
        // isAll accepts adds no OPTIONS row and leaves DD08L unfiltered.
        addWhereClause(options, "CHECKTABLE", tableName);
        try {
            function.execute(destination);
        } catch (JCoException e) {
            // Only the NOT_AUTHORIZED key is told apart; every other failure is reported as a
            // communication error.
            throw SAPUtil.createExceptionBuilder(e) //
                    .errorCode("NOT_AUTHORIZED".equals(e.getKey()) ? SAPException.ERROR_NOT_AUTHORIZED : SAPException.ERROR_COMMUNICATION) //
                    .bapiName("RFC_READ_TABLE") //
                    .tableName("DD08L") //
                    .build();
        }
        // FIELDS is read again after the call because RFC_READ_TABLE fills in OFFSET and LENGTH
        // for each requested column, so the index maps cannot be built before execute.
        fields = function.getTableParameterList().getTable("FIELDS");
        Map<String, Integer> lengthIndex = getLengthIndex(fields);
        Map<String, Integer> offsetIndex = getOffsetIndex(fields);
        List<ISAPTableRelation> relations = new LinkedList<ISAPTableRelation>();
        JCoTable data = function.getTableParameterList().getTable("DATA");
        // Each DATA row packs all requested columns into its first column; extractFieldData cuts
        // one out by looking its name up in both maps.
        for (int i = 0; i < data.getNumRows(); i++) {
            data.setRow(i);
            SAPTableRelation relation = new SAPTableRelation();
            relation.setChecked(isTrue(extractFieldData(data.getString(0), "CHECKFLAG", offsetIndex, lengthIndex)));
            relation.setFieldName(extractFieldData(data.getString(0), "FIELDNAME", offsetIndex, lengthIndex));
            relation.setTableName(extractFieldData(data.getString(0), "TABNAME", offsetIndex, lengthIndex));
            relations.add(relation);
        }
        return relations;
    }

    /**
     * Builds one field entry per DFIES_TAB row, in row order, asking for texts in the
     * destination's language upper-cased. Name and description of the result are copied from the
     * given table; only the fields and the table type come from SAP.
     */
    public ISAPTableMetadata getTableMetadata(ISAPTable table) throws SAPException {
        if (table == null) {
            throw new IllegalArgumentException("The given table is null.");
        }
        JCoFunction function = getFunction("DDIF_FIELDINFO_GET");
        function.getImportParameterList().setValue("TABNAME", table.getName());
        function.getImportParameterList().setValue("LANGU", destination.getLanguage().toUpperCase());
        try {
            function.execute(destination);
        } catch (JCoException e) {
            // NOT_FOUND is reported as table-not-available; any other failure counts as a
            // communication error.
            boolean isNotFound = "NOT_FOUND".equals(e.getKey());
            int errorCode;
            if (isNotFound) {
                errorCode = SAPException.ERROR_TABLE_NOT_AVAILABLE;
            } else {
                errorCode = SAPException.ERROR_COMMUNICATION;
            }
            throw SAPUtil.createExceptionBuilder(e) //
                    .errorCode(errorCode) //
                    .bapiName("DDIF_FIELDINFO_GET") //
                    .tableName(table.getName()) //
                    .build();
        }
        List<ISAPTableFieldMetadata> fieldMetadataList = new LinkedList<ISAPTableFieldMetadata>();
        JCoTable fields = function.getTableParameterList().getTable("DFIES_TAB");
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            SAPTableFieldMetadata fieldMetadata = new SAPTableFieldMetadata();
            fieldMetadata.setBusinessDescription(fields.getString("FIELDTEXT").trim());
            fieldMetadata.setBusinessName(fields.getString("SCRTEXT_L").trim());
            fieldMetadata.setKey(isTrue(fields.getString("KEYFLAG")));
            fieldMetadata.setLength(fields.getInt("LENG"));
            fieldMetadata.setName(fields.getString("FIELDNAME").trim());
            fieldMetadata.setOutputLength(fields.getInt("OUTPUTLEN"));
            // The type is derived from the internal type code together with LENG, so the length
            // must already be set here.
            SAPType type = SAPUtil.getFieldType(fields.getString("INTTYPE"), fieldMetadata.getLength());
            fieldMetadata.setType(type);
            // For RAW the length is replaced by OUTPUTLEN only after the type was chosen from
            // LENG; for example LENG 16 and OUTPUTLEN 32 end up as length 32.
            if (fieldMetadata.getType() == SAPType.RAW) {
                fieldMetadata.setLength(fieldMetadata.getOutputLength());
            }
            // Blank check table, referenced table and referenced field names are stored as null,
            // not as empty strings.
            String checkTableName = fields.getString("CHECKTABLE").trim();
            fieldMetadata.setCheckTableName(checkTableName.isEmpty() ? null : checkTableName);
            String referencedTableName = fields.getString("REFTABLE").trim();
            fieldMetadata.setReferencedTableName(referencedTableName.isEmpty() ? null : referencedTableName);
            String referencedFieldName = fields.getString("REFFIELD").trim();
            fieldMetadata.setReferencedFieldName(referencedFieldName.isEmpty() ? null : referencedFieldName);
            // Scale is set only for BIG_DECIMAL; other types keep the default of
            // SAPTableFieldMetadata.
            if (fieldMetadata.getType() == SAPType.BIG_DECIMAL) {
                fieldMetadata.setScale(fields.getInt("DECIMALS"));
            }
            fieldMetadataList.add(fieldMetadata);
        }
        SAPTableMetadata metadata = new SAPTableMetadata();
        metadata.setDescription(table.getDescription());
        metadata.setFields(fieldMetadataList);
        metadata.setName(table.getName());
        // The export parameter is trimmed before SAPUtil maps it to a table type.
        String tableType = function.getExportParameterList().getString("DDOBJTYPE").trim();
        metadata.setType(SAPUtil.getTableType(tableType));
        return metadata;
    }

    @Override
    public ISAPTableMetadata getTableMetadataByName(String tableName) throws SAPException {
        if (tableName == null) {
            throw new IllegalArgumentException("The given table name is null.");
        }
        // The result's description is whatever the new SAPTable holds, since getTableMetadata
        // copies it from the argument.
        return getTableMetadata(new SAPTable(tableName));
    }

    /**
     * Lists DD02T entries whose name and description match patterns where * stands for any
     * characters, limited to texts in the destination's language, one table per DATA row. A
     * condition that isAll accepts adds no filter.
     */
    public List<ISAPTable> searchTables(String conditionOnName, String conditionOnDescription) throws SAPException {
        JCoFunction function = getFunction("RFC_READ_TABLE");
        function.getImportParameterList().setValue("QUERY_TABLE", "DD02T");
        JCoTable fields = function.getTableParameterList().getTable("FIELDS");
        addField(fields, "TABNAME");
        addField(fields, "DDTEXT");
        JCoTable options = function.getTableParameterList().getTable("OPTIONS");
        addWhereLikeClause(options, "TABNAME", conditionOnName);
        addWhereLikeClause(options, "DDTEXT", conditionOnDescription);
        addWhereClause(options, "DDLANGUAGE", destination.getLanguage().toUpperCase());
        try {
            function.execute(destination);
        } catch (JCoException e) {
            // NOT_AUTHORIZED wins over a too-long condition, and only a too-long condition
            // replaces SAP's message with one naming both conditions.
            boolean isConditionTooLong = SAPUtil.isConditionTooLong(e);
            boolean isNotAuthorized = "NOT_AUTHORIZED".equals(e.getKey());
            int errorCode;
            if (isNotAuthorized) {
                errorCode = SAPException.ERROR_NOT_AUTHORIZED;
            } else if (isConditionTooLong) {
                errorCode = SAPException.ERROR_TABLE_CONDITION_INVALID;
            } else {
                errorCode = SAPException.ERROR_COMMUNICATION;
            }
            throw SAPUtil.createExceptionBuilder(e) //
                    .errorMessage(isConditionTooLong //
                            ? String.format( //
                                    "One or both conditions (Name=%s, Description=%s) are too long: ", //
                                    conditionOnName, //
                                    conditionOnDescription) //
                            : e.getMessage())
                    .errorCode(errorCode) //
                    .bapiName("RFC_READ_TABLE") //
                    .tableName("DD02T") //
                    .build();
        }
        fields = function.getTableParameterList().getTable("FIELDS");
        Map<String, Integer> lengthIndex = getLengthIndex(fields);
        Map<String, Integer> offsetIndex = getOffsetIndex(fields);
        List<ISAPTable> tables = new LinkedList<ISAPTable>();
        JCoTable data = function.getTableParameterList().getTable("DATA");
        for (int i = 0; i < data.getNumRows(); i++) {
            data.setRow(i);
            SAPTable table = new SAPTable();
            table.setDescription(extractFieldData(data.getString(0), "DDTEXT", offsetIndex, lengthIndex));
            table.setName(extractFieldData(data.getString(0), "TABNAME", offsetIndex, lengthIndex));
            tables.add(table);
        }
        return tables;
    }

    /**
     * Appends a WHERE row unless isAll accepts the condition. appendRow makes the new row current,
     * so setValue writes into it; only the first row lacks the AND prefix, so rows from both add
     * methods form one conjunction, e.g. TABNAME LIKE 'Z%' then AND DDLANGUAGE = 'X'.
     */
    protected void addWhereClause(JCoTable options, String fieldName, String condition) {
        if (!isAll(condition)) {
            options.appendRow();
            options.setValue(0, (options.getNumRows() == 1 ? "" : "AND ") + getWhereClause(fieldName, condition));
        }
    }

    /**
     * Same row handling as addWhereClause, with a LIKE condition.
     */
    protected void addWhereLikeClause(JCoTable options, String fieldName, String condition) {
        if (!isAll(condition)) {
            options.appendRow();
            options.setValue(0, (options.getNumRows() == 1 ? "" : "AND ") + getWhereLikeClause(fieldName, condition));
        }
    }

    protected String extractFieldData(String wa, String fieldName, Map<String, Integer> offsetIndex,
            Map<String, Integer> lengthIndex) {
        return SAPUtil.extractFieldData(wa, fieldName, offsetIndex, lengthIndex);
    }

    /**
     * Maps each FIELDNAME to its LENGTH as an integer; a non-numeric value makes Integer.valueOf
     * throw NumberFormatException, and a repeated name keeps the last row's value.
     */
    protected Map<String, Integer> getLengthIndex(JCoTable fields) {
        Map<String, Integer> lengthIndex = new HashMap<String, Integer>();
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            String fieldName = fields.getString("FIELDNAME");
            lengthIndex.put(fieldName, Integer.valueOf(fields.getString("LENGTH")));
        }
        return lengthIndex;
    }

    /**
     * Must be built from the same FIELDS table as the length map so both describe the same
     * columns.
     */
    protected Map<String, Integer> getOffsetIndex(JCoTable fields) {
        Map<String, Integer> offsetIndex = new HashMap<String, Integer>();
        for (int i = 0; i < fields.getNumRows(); i++) {
            fields.setRow(i);
            String fieldName = fields.getString("FIELDNAME");
            offsetIndex.put(fieldName, Integer.valueOf(fields.getString("OFFSET")));
        }
        return offsetIndex;
    }

    /**
     * Builds fieldName = 'condition'; capacity 5 covers the three characters of " = " plus two
     * quotes, and doubled quotes just make the builder grow. TABNAME with O'X gives TABNAME =
     * 'O''X'.
     */
    protected String getWhereClause(String fieldName, String condition) {
        int capacity = 5;
        capacity += fieldName.length();
        capacity += condition.length();
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(fieldName);
        sb.append(" = ");
        sb.append("'");
        // quotes inside the literal are doubled
        sb.append(condition.replace("'", "''"));
        sb.append("'");
        return sb.toString();
    }

    /**
     * Capacity 8 covers " LIKE " and two quotes. Quotes are doubled first, then each * becomes %,
     * so Z*TAB gives TABNAME LIKE 'Z%TAB'; an existing % or _ passes through with its LIKE
     * meaning.
     */
    protected String getWhereLikeClause(String fieldName, String condition) {
        int capacity = 8;
        capacity += fieldName.length();
        capacity += condition.length();
        StringBuilder sb = new StringBuilder(capacity);
        sb.append(fieldName);
        sb.append(" LIKE ");
        sb.append("'");
        // quotes inside the literal are doubled
        sb.append(condition.replace("'", "''").replaceAll("\\*", "%"));
        sb.append("'");
        return sb.toString();
    }
}
