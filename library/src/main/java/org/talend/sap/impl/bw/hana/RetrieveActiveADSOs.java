/*
 * Lists the tables of the connection's current schema whose names match a fixed LIKE pattern, read
 * from SYS.TABLES in name order, and turns each table name into an object name through SAPBWUtil.
 * apply runs the query built by getSql, binds the schema to its single parameter and collects the
 * converted names.
 */
package org.talend.sap.impl.bw.hana;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.talend.sap.ISAPHanaFunction;
import org.talend.sap.impl.bw.SAPBWUtil;

/**
 * Retrieves the names of ADSOs.
 */
public class RetrieveActiveADSOs implements ISAPHanaFunction<Connection, List<String>> {

    /**
     * Returns the names in ascending table-name order, or an empty list when nothing matches; a
     * SQLException becomes a RuntimeException.
     */
    @Override
    public List<String> apply(final Connection connection) {
        final List<String> objectNames = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(getSql());
            // The schema is the connection's current one, so switching schemas on the connection
            // changes which tables are listed.
            ps.setString(1, connection.getSchema());
            rs = ps.executeQuery();
            while (rs.next()) {
                final String tableName = rs.getString(1);
                objectNames.add(SAPBWUtil.getAdvancedDataStoreObjectName(tableName));
            }
        } catch (final SQLException e) {
            throw new RuntimeException("List of ADSOs could not be retrieved!", e);
        } finally {
            // The result set is closed before its statement, and a failure while closing is
            // discarded so it cannot replace the returned list or the exception already thrown.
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
        return objectNames;
    }

    /**
     * Constructs the SQL.
     * 
     * @return SQL
     */
    protected String getSql() {
        // The one-column list is joined with commas, giving "SELECT TABLE_NAME FROM SYS.TABLES
        // WHERE ... ORDER BY TABLE_NAME".
        final List<String> columnNames = new LinkedList<>();
        columnNames.add("TABLE_NAME");

        final StringBuilder sb = new StringBuilder(128);
        sb.append("SELECT ");
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(columnNames.get(i));
        }
        sb.append(" FROM SYS.TABLES");
        // In LIKE, % matches any run of characters, so /BIC/AXYZ2 matches while /BIC/AXYZ1 and
        // /BIC/BXYZ2 do not.
        sb.append(" WHERE SCHEMA_NAME = ? AND TABLE_NAME LIKE '/BIC/A%2'");
        sb.append(" ORDER BY TABLE_NAME");
        return sb.toString();
    }
}
