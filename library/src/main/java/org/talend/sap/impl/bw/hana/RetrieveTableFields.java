/*
 * Reads the column metadata of one table in the connection's current schema from
 * SYS.TABLE_COLUMNS, in column position order. apply binds the schema and the table name to the
 * two parameters of getSql's query and turns each result row into a SAPTableFieldMetadata.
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
import org.talend.sap.impl.model.table.SAPTableFieldMetadata;
import org.talend.sap.model.table.ISAPTableFieldMetadata;

/**
 * Retrieves field metadata of table.
 */
public class RetrieveTableFields implements ISAPHanaFunction<Connection, List<ISAPTableFieldMetadata>> {

    private final String tableName;

    public RetrieveTableFields(final String tableName) {
        this.tableName = tableName;
    }

    @Override
    public List<ISAPTableFieldMetadata> apply(final Connection connection) {
        final List<ISAPTableFieldMetadata> fields = new LinkedList<>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(getSql());
            ps.setString(1, connection.getSchema());
            // The table name is bound as given; unlike TableExists it is not upper-cased, so its
            // case must match the catalog.
            ps.setString(2, tableName);
            rs = ps.executeQuery();
            while (rs.next()) {
                final SAPTableFieldMetadata field = new SAPTableFieldMetadata();
                // Column indexes follow the select order: 1 name, 2 type name, 3 length, 4 scale,
                // 5 comments. getInt returns 0 when length or scale is NULL.
                field.setName(rs.getString(1));
                field.setLength(rs.getInt(3));
                field.setScale(rs.getInt(4));
                field.setBusinessDescription(rs.getString(5));
                // The HANA type name is mapped to a field type by SAPBWUtil.
                field.setType(SAPBWUtil.getHanaFieldType(rs.getString(2)));
                fields.add(field);
            }
        } catch (final SQLException e) {
            // A SQLException is wrapped with the table name; close errors in finally are dropped.
            throw new RuntimeException(String.format("Fields of table '%s' could not be retrieved!",
                    tableName), e);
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
        return fields;
    }

    /**
     * Constructs the SQL.
     * 
     * @return SQL
     */
    protected String getSql() {
        final List<String> columnNames = new LinkedList<>();
        columnNames.add("COLUMN_NAME");
        columnNames.add("DATA_TYPE_NAME");
        // LENGTH is quoted, as is POSITION in the ORDER BY, so each name is read as a column
        // identifier.
        columnNames.add("\"LENGTH\"");
        columnNames.add("SCALE");
        columnNames.add("COMMENTS");

        final StringBuilder sb = new StringBuilder(128);
        sb.append("SELECT ");
        for (int i = 0; i < columnNames.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(columnNames.get(i));
        }
        sb.append(" FROM SYS.TABLE_COLUMNS");
        sb.append(" WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?");
        sb.append(" ORDER BY \"POSITION\"");
        return sb.toString();
    }
}
