/*
 * Checks whether a table exists by looking up the schema and table pair in SYS.TABLES; the answer
 * is whether at least one row comes back.
 */
package org.talend.sap.impl.bw.hana;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.talend.sap.ISAPHanaFunction;

/**
 * Whether table exists.
 */
public class TableExists implements ISAPHanaFunction<Connection, Boolean> {

    private final String schemaName;
    private final String tableName;

    public TableExists(final String schemaName, final String tableName) {
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    @Override
    public Boolean apply(final Connection connection) {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(getSql());
            // Both names are upper-cased, so ("my_schema", "orders") is searched as MY_SCHEMA and
            // ORDERS. A null schema falls back to the connection's current schema, which is used
            // unchanged.
            ps.setString(1, schemaName != null ? schemaName.toUpperCase() : connection.getSchema());
            ps.setString(2, tableName.toUpperCase());
            rs = ps.executeQuery();
            // Only whether a first row exists is checked; its columns are never read.
            return rs.next();
        } catch (final SQLException e) {
            throw new RuntimeException("System tables could not be selected!", e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (ps != null) {
                    ps.close();
                }
            } catch (final SQLException e) {
            }
        }
    }

    /**
     * Constructs the SQL.
     * 
     * @return SQL
     */
    protected String getSql() {
        return "SELECT * FROM SYS.TABLES WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?";
    }
}
