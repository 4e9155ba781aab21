package org.talend.sap.impl.model.hana;

import org.talend.sap.model.hana.ISAPHanaCsvExportResult;

/**
 * The outcome of a CSV export: the statement that was run.
 */
public class SAPHanaCsvExportResult implements ISAPHanaCsvExportResult {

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
