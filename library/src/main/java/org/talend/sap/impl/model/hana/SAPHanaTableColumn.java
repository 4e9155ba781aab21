package org.talend.sap.impl.model.hana;

/**
 * One column of a table to create.
 */
public class SAPHanaTableColumn {

    /** true if the column is part of the primary key */
    private boolean key;
    /** the column name */
    private String name;
    /** true if the column accepts NULL */
    private boolean nullable;
    /** the SQL type of the column */
    private String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isKey() {
        return key;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public void setType(String type) {
        this.type = type;
    }

}
