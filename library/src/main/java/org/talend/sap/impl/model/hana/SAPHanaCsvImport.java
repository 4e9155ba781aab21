/*
 * Builds and runs an SAP HANA IMPORT FROM CSV FILE statement that loads one file into a table. The
 * fluent setters store delimiters, date and time formats, a row skip count, thread and batch
 * counts, and an error log path. importInto checks that both delimiters and the table name are
 * present, calls buildSql with the current state, logs the text, runs it on the connection and
 * returns a result holding the SQL. The file path is fixed at construction, while the target table
 * is chosen on each call, so one configured instance can load the same file into several tables.
 */
package org.talend.sap.impl.model.hana;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.model.hana.ISAPHanaCsvImport;
import org.talend.sap.model.hana.ISAPHanaCsvImportResult;

public class SAPHanaCsvImport implements ISAPHanaCsvImport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAPHanaCsvImport.class);

    private final SAPHanaConnection connection;
    private final String csvFile;
    /**
     * For batchSize, skipRows and threadSize, zero or a negative value leaves the matching clause
     * out; all three default to 0.
     */
    private int batchSize;
    private String delimiterField;
    private String delimiterRecord;
    private String errorLogFile;
    private String formatDate;
    private String formatTime;
    private int skipRows;
    private int threadSize;


    public SAPHanaCsvImport(SAPHanaConnection connection, String csvFile) {
        this.connection = connection;
        this.csvFile = csvFile;
    }

    @Override
    public ISAPHanaCsvImport batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    /**
     * With file /d/a.csv, table T and no schema, the statement starts IMPORT FROM CSV FILE
     * '/d/a.csv' INTO T, followed by WITH on its own line. The two delimiter lines come next, then
     * any optional clauses, then FAIL ON INVALID DATA and a semicolon. Schema and table names are
     * appended unquoted and unescaped.
     */
    protected String buildSql(String schemaName, String tableName) {
        StringBuilder sqlBuilder = new StringBuilder(256);

        sqlBuilder.append("IMPORT FROM CSV FILE '");
        sqlBuilder.append(escapeLiteral(this.csvFile));
        sqlBuilder.append("' INTO ");
        if (schemaName != null && !schemaName.isEmpty()) {
            sqlBuilder.append(schemaName);
            sqlBuilder.append('.');
        }
        sqlBuilder.append(tableName);
        sqlBuilder.append("\nWITH\n");

        // Both delimiter clauses are always written, because importInto rejects a null or empty
        // delimiter before this method runs.
        sqlBuilder.append("  RECORD DELIMITED BY '");
        sqlBuilder.append(escapeLiteral(this.delimiterRecord));
        sqlBuilder.append("'\n");

        sqlBuilder.append("  FIELD DELIMITED BY '");
        sqlBuilder.append(escapeLiteral(this.delimiterField));
        sqlBuilder.append("'\n");

        if (formatDate != null && !formatDate.isEmpty()) {
            sqlBuilder.append("  DATE FORMAT '");
            sqlBuilder.append(escapeLiteral(formatDate));
            sqlBuilder.append("'\n");
        }
        if (formatTime != null && !formatTime.isEmpty()) {
            sqlBuilder.append("  TIME FORMAT '");
            sqlBuilder.append(escapeLiteral(formatTime));
            sqlBuilder.append("'\n");
        }

        // For example, skipRows 1 produces SKIP FIRST 1 ROW.
        if (skipRows > 0) {
            sqlBuilder.append("  SKIP FIRST ");
            sqlBuilder.append(this.skipRows);
            sqlBuilder.append(" ROW\n");
        }

        if (threadSize > 0) {
            sqlBuilder.append("  THREADS ");
            sqlBuilder.append(this.threadSize);
            sqlBuilder.append("\n");
        }

        if (batchSize > 0) {
            sqlBuilder.append("  BATCH ");
            sqlBuilder.append(this.batchSize);
            sqlBuilder.append("\n");
        }

        // Always included and written without a trailing newline, so any ERROR LOG clause follows
        // on the same line after two spaces.
        sqlBuilder.append("  FAIL ON INVALID DATA");

        if (errorLogFile != null && !errorLogFile.isEmpty()) {
            sqlBuilder.append("  ERROR LOG '");
            sqlBuilder.append(escapeLiteral(errorLogFile));
            sqlBuilder.append("'\n");
        }

        sqlBuilder.append(";");

        return sqlBuilder.toString();
    }

    /**
     * Doubles single quotes in the file path, delimiters, formats and error log path so each stays
     * inside its SQL string literal; null is returned unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public ISAPHanaCsvImport delimiterField(String delimiterField) {
        this.delimiterField = delimiterField;
        return this;
    }

    @Override
    public ISAPHanaCsvImport delimiterRecord(String delimiterRecord) {
        this.delimiterRecord = delimiterRecord;
        return this;
    }

    @Override
    public ISAPHanaCsvImport errorLogFile(String errorLogFile) {
        this.errorLogFile = errorLogFile;
        return this;
    }

    @Override
    public ISAPHanaCsvImport formatDate(String formatDate) {
        this.formatDate = formatDate;
        return this;
    }

    @Override
    public ISAPHanaCsvImport formatTime(String formatTime) {
        this.formatTime = formatTime;
        return this;
    }

    @Override
    public ISAPHanaCsvImportResult importInto(String schemaName, String tableName) {
        if (this.delimiterRecord == null || this.delimiterRecord.isEmpty()) {
            throw new IllegalArgumentException("Record delimiter is null or empty");
        }
        if (this.delimiterField == null || this.delimiterField.isEmpty()) {
            throw new IllegalArgumentException("Field delimiter is null or empty");
        }
        if (tableName == null || tableName.isEmpty()) {
            throw new IllegalArgumentException("Table name is null or empty");
        }

        // build statement and execute
        String sql = buildSql(schemaName, tableName);
        LOGGER.info("Importing CSV file, using following import statement:\n{}", sql);
        this.connection.execute(sql);

        // return
        SAPHanaCsvImportResult result = new SAPHanaCsvImportResult();
        result.setSql(sql);
        return result;
    }

    @Override
    public ISAPHanaCsvImportResult importInto(String tableName) {
        return importInto(null, tableName);
    }

    @Override
    public ISAPHanaCsvImport skipRows(int skipRows) {
        this.skipRows = skipRows;
        return this;
    }

    @Override
    public ISAPHanaCsvImport threadSize(int threadSize) {
        this.threadSize = threadSize;
        return this;
    }

}
