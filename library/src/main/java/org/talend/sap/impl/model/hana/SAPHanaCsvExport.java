/*
 * Builds and runs an SAP HANA EXPORT statement that writes one table, optionally filtered, as CSV
 * into a given path. The fluent setters record options in mutable fields. exportInto checks the
 * path, calls buildSql to turn the current option state into SQL text, logs it, runs it on the
 * connection and returns a result that holds that SQL. Options can be set in any order before
 * exportInto. Each call rebuilds the statement from whatever state holds at that moment, so one
 * instance can export more than once.
 */
package org.talend.sap.impl.model.hana;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.model.hana.ISAPHanaCsvExport;
import org.talend.sap.model.hana.ISAPHanaCsvExportResult;

public class SAPHanaCsvExport implements ISAPHanaCsvExport {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAPHanaCsvExport.class);

    private final SAPHanaConnection connection;
    private final String schemaName;
    private final String tableName;
    private boolean catalogOnly = false;
    private String filter;
    private boolean noDependencies = false;
    private boolean noStatistics = false;
    private boolean scramble = false;
    /**
     * Read only when scramble is true: null selects a plain SCRAMBLE clause, and a non-null value
     * selects SCRAMBLE BY with this seed.
     */
    private String scrambleSeed;
    private boolean statisticsOnly = false;
    private boolean strip;
    /**
     * Zero or a negative value leaves the THREADS clause out; the default is 0.
     */
    private int threadSize;
    private boolean replace = false;


    public SAPHanaCsvExport(SAPHanaConnection connection, String schemaName, String tableName) {
        this.connection = connection;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    /**
     * With schema S, table T, filter A>1, path /tmp/x and no options, this yields EXPORT S.T WHERE
     * A>1 AS CSV INTO '/tmp/x', then a newline and a semicolon. Schema, table and filter are
     * appended verbatim; only the path and the seed literals have their quotes doubled.
     */
    protected String buildSql(String path) {
        StringBuilder sqlBuilder = new StringBuilder(256);

        sqlBuilder.append("EXPORT ");
        if (schemaName != null && !schemaName.isEmpty()) {
            sqlBuilder.append(schemaName);
            sqlBuilder.append('.');
        }
        sqlBuilder.append(tableName);
        // A blank filter such as "  " counts as none, so no empty WHERE clause is written.
        if (filter != null && filter.trim().length() > 0) {
            sqlBuilder.append(" WHERE ");
            sqlBuilder.append(filter);
        }

        sqlBuilder.append(" AS CSV INTO '");
        sqlBuilder.append(escapeLiteral(path));
        sqlBuilder.append("'\n");

        // needWithStatement tests the same flags that the clauses below check, so WITH is written
        // only when at least one option clause follows it.
        if (needWithStatement()) {
            sqlBuilder.append("WITH\n");
            if (replace) {
                sqlBuilder.append("  REPLACE\n");
            }
            if (catalogOnly) {
                sqlBuilder.append("  CATALOG ONLY\n");
            }
            if (noDependencies) {
                sqlBuilder.append("  NO DEPENDENCIES\n");
            }
            // The two scramble branches exclude each other: scrambleBy stores a seed and produces
            // SCRAMBLE BY 'seed', while scramble(true) clears the seed and produces a bare
            // SCRAMBLE.
            if (scramble && scrambleSeed == null) {
                sqlBuilder.append("  SCRAMBLE\n");
            }
            if (scramble && scrambleSeed != null) {
                sqlBuilder.append("  SCRAMBLE BY '");
                sqlBuilder.append(escapeLiteral(scrambleSeed));
                sqlBuilder.append("'\n");
            }
            if (strip) {
                sqlBuilder.append("  STRIP\n");
            }
            if (threadSize > 0) {
                sqlBuilder.append("  THREADS ");
                sqlBuilder.append(threadSize);
                sqlBuilder.append("\n");
            }
            // When both statistics flags are set, NO STATISTICS wins and STATISTICS ONLY is
            // suppressed, so at most one of the two clauses appears.
            if (statisticsOnly && !noStatistics) {
                sqlBuilder.append("  STATISTICS ONLY\n");
            }
            if (noStatistics) {
                sqlBuilder.append("  NO STATISTICS\n");
            }
        }

        sqlBuilder.append(";");

        return sqlBuilder.toString();
    }

    /**
     * Doubles single quotes so that O'Brien becomes O''Brien and stays inside its quoted SQL
     * literal; null is returned unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private boolean needWithStatement() {
        return replace || catalogOnly || noDependencies || scramble || strip || threadSize > 0 || noStatistics
                || statisticsOnly;
    }

    @Override
    public ISAPHanaCsvExport catalogOnly(boolean catalogOnly) {
        this.catalogOnly = catalogOnly;
        return this;
    }

    /**
     * A null or empty path throws IllegalArgumentException before any SQL is built or run. The
     * returned result carries only the SQL text that was executed.
     */
    @Override
    public ISAPHanaCsvExportResult exportInto(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Path is null or empty");
        }

        // build statement and execute export
        String sql = buildSql(path);
        LOGGER.info("Exporting table into CSV, using following export statement:\n{}", sql);
        this.connection.execute(sql);

        // return
        SAPHanaCsvExportResult result = new SAPHanaCsvExportResult();
        result.setSql(sql);
        return result;
    }

    @Override
    public ISAPHanaCsvExport filter(String filter) {
        this.filter = filter;
        return this;
    }

    @Override
    public ISAPHanaCsvExport noDependencies(boolean noDependencies) {
        this.noDependencies = noDependencies;
        return this;
    }

    @Override
    public ISAPHanaCsvExport noStatistics(boolean noStatistics) {
        this.noStatistics = noStatistics;
        return this;
    }

    @Override
    public ISAPHanaCsvExport scramble(boolean scramble) {
        this.scramble = scramble;
        // Clears any seed left by an earlier scrambleBy. As a result, scramble(true) called after
        // scrambleBy gives a plain SCRAMBLE, and scramble(false) turns scrambling off.
        this.scrambleSeed = null;
        return this;
    }

    @Override
    public ISAPHanaCsvExport scrambleBy(String scrambleSeed) {
        // Turns scrambling on implicitly; passing null here falls back to a plain SCRAMBLE clause.
        this.scramble = true;
        this.scrambleSeed = scrambleSeed;
        return this;
    }

    @Override
    public ISAPHanaCsvExport statisticsOnly(boolean statisticsOnly) {
        this.statisticsOnly = statisticsOnly;
        return this;
    }

    @Override
    public ISAPHanaCsvExport strip(boolean strip) {
        this.strip = strip;
        return this;
    }

    @Override
    public ISAPHanaCsvExport threadSize(int threadSize) {
        this.threadSize = threadSize;
        return this;
    }

    @Override
    public ISAPHanaCsvExport replace(boolean replace) {
        this.replace = replace;
        return this;
    }

}
