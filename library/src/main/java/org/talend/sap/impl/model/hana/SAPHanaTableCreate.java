/*
 * Builds and runs an SAP HANA CREATE TABLE statement from columns collected in the order they are
 * added. addColumn appends a column definition to a list. useColumnStore and useRowStore set one
 * shared flag that selects COLUMN or ROW storage, and the last call wins. create renders the SQL
 * through buildSql, logs it and executes it on the connection. Columns marked as key are also
 * gathered, in the order added, into a trailing PRIMARY KEY clause.
 */
package org.talend.sap.impl.model.hana;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.sap.impl.SAPHanaConnection;
import org.talend.sap.model.hana.ISAPHanaTableCreate;

public class SAPHanaTableCreate implements ISAPHanaTableCreate {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAPHanaTableCreate.class);

    private final SAPHanaConnection connection;
    private final String tableName;
    /**
     * Insertion order sets both the column order in the table and the order of the primary key
     * members. Duplicate names are not checked.
     */
    private final List<SAPHanaTableColumn> tableColumns;
    private boolean useColumnStore = true;


    public SAPHanaTableCreate(SAPHanaConnection connection, String tableName) {
        this.connection = connection;
        this.tableName = tableName;
        this.tableColumns = new ArrayList<>(32);
    }

    @Override
    public ISAPHanaTableCreate addColumn(String name, String type, boolean nullable, boolean key) {
        SAPHanaTableColumn tableColumn = new SAPHanaTableColumn();
        tableColumn.setName(name);
        tableColumn.setType(type);
        tableColumn.setNullable(nullable);
        tableColumn.setKey(key);
        this.tableColumns.add(tableColumn);
        return this;
    }

    /**
     * Adding ID INTEGER as a key and NAME NVARCHAR(10) as nullable yields CREATE COLUMN TABLE t (,
     * then "ID" INTEGER NOT NULL, ,"NAME" NVARCHAR(10), ,PRIMARY KEY ("ID"), and a closing
     * parenthesis. Column names are quoted with inner quotes doubled; the table name and the type
     * text are appended as given.
     */
    protected String buildSql() {
        StringBuilder sb = new StringBuilder(256);

        sb.append("CREATE ");
        sb.append(this.useColumnStore ? "COLUMN" : "ROW");
        sb.append(" TABLE ");
        sb.append(this.tableName);
        sb.append(" (\n");

        List<String> keyColumns = new LinkedList<>();
        for (int i = 0; i < this.tableColumns.size(); i++) {
            SAPHanaTableColumn tableColumn = this.tableColumns.get(i);

            // Uses a leading-comma layout: the first column gets two spaces and each later one
            // gets " ,", so no trailing comma ever needs removing.
            sb.append(i == 0 ? "  " : " ,");
            sb.append("\"");
            sb.append(escapeIdentifier(tableColumn.getName()));
            sb.append("\" ");
            sb.append(tableColumn.getType());
            // A key column is forced to NOT NULL even if it was added as nullable.
            if (!tableColumn.isNullable() || tableColumn.isKey()) {
                sb.append(" NOT NULL");
            }
            sb.append("\n");

            if (tableColumn.isKey()) {
                keyColumns.add(tableColumn.getName());
            }
        }
        // With no key columns the PRIMARY KEY clause is skipped. An empty column list yields only
        // the header line and the closing parenthesis.
        if (keyColumns.size() > 0) {
            sb.append(" ,PRIMARY KEY (");
        }
        for (int i = 0; i < keyColumns.size(); i++) {
            sb.append(i == 0 ? "" : ", ");
            sb.append("\"");
            sb.append(escapeIdentifier(keyColumns.get(i)));
            sb.append("\"");
        }
        if (keyColumns.size() > 0) {
            sb.append(")\n");
        }

        sb.append(")");

        return sb.toString();
    }

    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    @Override
    public void create() {
        // build table creation statement
        String sql = buildSql();
        LOGGER.info("Creating table, using following import statement:\n{}", sql);

        // execute creation
        this.connection.execute(sql);
    }

    @Override
    public ISAPHanaTableCreate useColumnStore(boolean useColumnStore) {
        this.useColumnStore = useColumnStore;
        return this;
    }

    @Override
    public ISAPHanaTableCreate useRowStore(boolean useRowStore) {
        // Shares the flag with useColumnStore, so useRowStore(false) selects column storage.
        this.useColumnStore = !useRowStore;
        return this;
    }
}
