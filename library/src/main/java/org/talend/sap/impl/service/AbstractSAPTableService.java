/*
 * Base for SAP table services that passes the connection up, appends field-name rows to JCo
 * tables, and maps strings to field and table types through SAPUtil.
 */
package org.talend.sap.impl.service;

import com.sap.conn.jco.JCoTable;

import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.model.SAPTableType;
import org.talend.sap.model.SAPType;

public abstract class AbstractSAPTableService extends AbstractSAPService {

    public AbstractSAPTableService(final SAPConnection connection) {
        super(connection);
    }

    protected void addField(final JCoTable fields, final String fieldName) {
        // The new row becomes current, so the FIELDNAME value below lands in that row.
        fields.appendRow();
        fields.setValue("FIELDNAME", fieldName);
    }

    protected SAPType getFieldType(final String value) {
        return SAPUtil.getFieldType(value);
    }

    protected SAPTableType getTableType(final String value) {
        return SAPUtil.getTableType(value);
    }

}
