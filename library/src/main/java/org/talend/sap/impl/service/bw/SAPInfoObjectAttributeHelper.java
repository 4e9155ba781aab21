/*
 * Resolves the requested fields of an InfoObject's attribute table. The constructor looks up the
 * attribute detail once through init, so construction itself can throw SAPException, and later
 * calls reuse that detail for both the field list and the table name.
 */
package org.talend.sap.impl.service.bw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.request.SAPInfoObjectAttributeRequest;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPInfoObjectAttributeDetail;

public class SAPInfoObjectAttributeHelper extends AbstractSAPBWHelper {

    private final SAPInfoObjectAttributeRequest req;
    private ISAPInfoObjectAttributeDetail detail;

    public SAPInfoObjectAttributeHelper(ISAPConnection connection, SAPInfoObjectAttributeRequest req) throws SAPException {
        super(connection);
        this.req = req;
        init();
    }

    protected void init() throws SAPException {
        detail = getMetadataService().getInfoObjectDetailByName(req.getName()).getAttributeDetail();
    }

    @Override
    protected String getCategoryName() {
        return "Attribute table of InfoObject";
    }

    @Override
    protected String getObjectName() {
        return req.getName();
    }

    /**
     * Fields come from the attribute metadata of the stored detail and are returned in request
     * order; an unknown name ends in the RuntimeException from getActualFields, not in an
     * SAPException.
     */
    public List<ISAPBWTableField> getFieldList() throws SAPException {
        Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>();
        for (ISAPBWTableField field : getMetadataService().getInfoObjectAttributeMetadata(detail)) {
            fieldIndex.put(field.getName(), field);
        }
        List<ISAPBWTableField> fieldList = getActualFields(fieldIndex, req.getFieldNames());
        fieldIndex.clear();
        return fieldList;
    }

    public String getTableName() {
        return detail.getTableName();
    }
}
