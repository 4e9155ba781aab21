/*
 * Resolves the requested fields of a data store object against the fields the BW metadata service
 * reports for it. Each public method fetches the object's detail by name on every call; nothing is
 * kept between calls.
 */
package org.talend.sap.impl.service.bw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.request.SAPDataStoreObjectRequest;
import org.talend.sap.model.bw.ISAPBWTableField;

public class SAPDataStoreObjectHelper extends AbstractSAPBWHelper {

    private final SAPDataStoreObjectRequest req;

    public SAPDataStoreObjectHelper(ISAPConnection connection, SAPDataStoreObjectRequest req) {
        super(connection);
        this.req = req;
    }

    @Override
    protected String getCategoryName() {
        return "Data Store Object";
    }

    @Override
    protected String getObjectName() {
        return req.getName();
    }

    /**
     * Returns matched fields in request order; unknown names surface as the RuntimeException from
     * getActualFields, since checkFields is not called. If two fields share a name, the later one
     * wins in the index.
     */
    public List<ISAPBWTableField> getFieldList() throws SAPException {
        Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>();
        for (ISAPBWTableField field : getMetadataService().getDataStoreObjectDetailByName(req.getName()).getFields()) {
            fieldIndex.put(field.getName(), field);
        }
        List<ISAPBWTableField> fieldList = getActualFields(fieldIndex, req.getFieldNames());
        fieldIndex.clear();
        return fieldList;
    }

    public Map<String, Integer> getFieldListSortedByDSOPosition() throws SAPException {
        return getActualFieldsSortedByDSOPosition(getMetadataService().getDataStoreObjectDetailByName(req.getName()).getFields(),
                req.getFieldNames());
    }
}
