/*
 * Streams every row of one table over JDBC and serves it through IGenericDataAccess. apply
 * prepares and runs a SELECT of the quoted field names from the quoted table and returns this same
 * object. The caller then calls hasNextRow before each row, and the typed getters read columns of
 * the current row by name. The object takes over the connection given to apply: close releases the
 * result set, statement and connection, and it runs by itself once rows run out or advancing
 * fails. The metadata getters are not backed by the query and return -1 or null.
 */
package org.talend.sap.impl.bw.hana;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.ISAPHanaFunction;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

/**
 * Reads the table data.
 */
public class RetrieveTableData implements ISAPHanaFunction<Connection, IGenericDataAccess>, IGenericDataAccess {

    private final String tableName;
    private final List<String> fieldNames;
    /**
     * Connection, statement and result set stay null until apply assigns them, so apply must run
     * before any getter or hasNextRow.
     */
    private Connection connection;
    private PreparedStatement ps;
    private ResultSet rs;
    /**
     * Counts rows reached by hasNextRow so far; it equals the table's row total only after the
     * last row has been passed.
     */
    private int rowCount = 0;

    public RetrieveTableData(final String tableName, final List<String> fieldNames) {
        this.tableName = tableName;
        this.fieldNames = fieldNames;
    }

    /**
     * On failure everything opened so far, the connection included, is closed before the exception
     * is rethrown.
     */
    @Override
    public IGenericDataAccess apply(final Connection connection) {
        this.connection = connection;
        try {
            ps = connection.prepareStatement(getSql());
            rs = ps.executeQuery();
            return this;
        } catch (final SQLException e) {
            close();
            throw new RuntimeException(String.format("Data of table '%s' could not be retrieved!", tableName),
                    e);
        }
    }

    /**
     * Closes the result set, then the statement; the connection is closed in finally so it is
     * released even when closing the statement fails. All close errors are dropped, and the
     * connection cannot be reused afterwards.
     */
    public void close() {
        try {
            if (rs != null) {
                rs.close();
            }
            if (ps != null) {
                ps.close();
            }
        } catch (final SQLException e) {
        } finally {
            try {
                connection.close();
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
        // Example: fields [A, B"C] and table T give SELECT "A","B""C" FROM "T". There is no WHERE
        // clause and no parameter, so the whole table is read.
        final StringBuilder sb = new StringBuilder(128);
        sb.append("SELECT ");
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('"');
            sb.append(escapeIdentifier(fieldNames.get(i)));
            sb.append('"');
        }
        sb.append(" FROM ");
        sb.append('"');
        sb.append(escapeIdentifier(tableName));
        sb.append('"');
        return sb.toString();
    }

    /**
     * Doubles embedded double quotes so the name stays inside its quoted identifier.
     */
    private static String escapeIdentifier(final String name) {
        return name == null ? null : name.replace("\"", "\"\"");
    }

    public BigDecimal getBigDecimal(final String fieldName) {
        try {
            return rs.getBigDecimal(fieldName);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fraction is cut off, so 12.75 yields 12; a NULL column stays null.
     */
    public BigInteger getBigInteger(final String fieldName) {
        try {
            final BigDecimal value = rs.getBigDecimal(fieldName);
            return value != null ? value.toBigInteger() : null;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The primitive JDBC getters return 0 for SQL NULL, so wasNull is checked to return null
     * instead of 0; getDouble, getFloat, getInteger, getLong and getShort follow the same pattern.
     */
    public Byte getByte(final String fieldName) {
        try {
            final byte value = rs.getByte(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The JDBC getter yields a java.sql.Date, which is a subclass of java.util.Date and can be
     * returned as it is.
     */
    public Date getDate(final String fieldName) {
        try {
            return rs.getDate(fieldName);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Double getDouble(final String fieldName) {
        try {
            final double value = rs.getDouble(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Float getFloat(final String fieldName) {
        try {
            final float value = rs.getFloat(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Integer getInteger(final String fieldName) {
        try {
            final int value = rs.getInt(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Long getLong(final String fieldName) {
        try {
            final long value = rs.getLong(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Field metadata is not known here, so a fixed -1 is returned; the following metadata getters
     * return null for the same reason.
     */
    public int getLength(final String fieldName) {
        // Not available
        return -1;
    }

    public SAPInternalType getInternalType(final String fieldName) {
        // Not available
        return null;
    }

    @Override
    public SAPType getType(final String fieldName) {
        // Not available
        return null;
    }

    public Integer getScale(final String fieldName) {
        // Not available
        return null;
    }

    public byte[] getRaw(final String fieldName) {
        // Not available
        return null;
    }

    public int getRowCount() {
        return rowCount;
    }

    public Short getShort(final String fieldName) {
        try {
            final short value = rs.getShort(fieldName);
            if (rs.wasNull()) {
                return null;
            }
            return value;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(final String fieldName) {
        try {
            return rs.getString(fieldName);
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Moves the cursor one row and counts it. When no row is left, close runs at once, so reaching
     * the end also closes the connection.
     */
    public boolean hasNextRow() {
        try {
            final boolean hasNext = rs.next();
            if (!hasNext) {
                close();
            } else {
                rowCount++;
            }
            return hasNext;
        } catch (final SQLException e) {
            close();
            throw new RuntimeException(String.format("Next row of table '%s' could not be retrieved!",
                    tableName), e);
        }
    }

    /**
     * Reads the value as an Object, so NULL is detected whatever the column's type.
     */
    public boolean isNull(final String fieldName) {
        try {
            return rs.getObject(fieldName) == null;
        } catch (final SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rows are read through hasNextRow instead, so no iterator is provided.
     */
    public Iterator<String> iterator() {
        // Not available
        return null;
    }
}
