/*
 * Resolves the requested fields of an InfoObject's text table, using the text detail looked up
 * once in the constructor through init. It works like the attribute helper, except that requested
 * names are validated before the fields are collected.
 */
package org.talend.sap.impl.service.bw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.request.SAPInfoObjectTextRequest;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPInfoObjectTextDetail;

public class SAPInfoObjectTextHelper extends AbstractSAPBWHelper {

    private final SAPInfoObjectTextRequest req;
    private ISAPInfoObjectTextDetail detail;

    public SAPInfoObjectTextHelper(ISAPConnection connection, SAPInfoObjectTextRequest req) throws SAPException {
        super(connection);
        this.req = req;
        init();
    }

    protected void init() throws SAPException {
        detail = getMetadataService().getInfoObjectDetailByName(req.getName()).getTextDetail();
    }

    @Override
    protected String getCategoryName() {
        return "Text table of InfoObject";
    }

    @Override
    protected String getObjectName() {
        return req.getName();
    }

    public List<ISAPBWTableField> getFieldList() throws SAPException {
        Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>();
        for (ISAPBWTableField field : getMetadataService().getInfoObjectTextMetadata(detail)) {
            fieldIndex.put(field.getName(), field);
        }
        // Runs before getActualFields so all unknown names are reported together as one
        // SAPException with ERROR_BW_FIELD_INVALID; the RuntimeException in getActualFields is
        // then never reached.
        checkFields(fieldIndex.keySet(), req.getFieldNames());
        List<ISAPBWTableField> fieldList = getActualFields(fieldIndex, req.getFieldNames());
        fieldIndex.clear();
        return fieldList;
    }

    /**
     * Reads the table name from the text detail fetched in the constructor.
     */
    public String getTableName() {
        return detail.getTableName();
    }
}
