package org.talend.sap.impl.model.hana;

import org.talend.sap.model.hana.ISAPHanaCsvImportResult;

/**
 * The outcome of a CSV import: the statement that was run.
 */
public class SAPHanaCsvImportResult implements ISAPHanaCsvImportResult {

    /** the statement that was run */
    private String sql;

    @Override
    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

}
