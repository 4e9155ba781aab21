/*
 * Fetches the detail of the request's DataSource through the inherited metadata service, indexes
 * its fields by name, and passes that index with the requested field names to the inherited
 * getActualFields to build the result. The two protected overrides give the base helper the label
 * "DataSource" and the DataSource name.
 */
package org.talend.sap.impl.service.bw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.ISAPConnection;
import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.request.SAPDataSourceRequest;
import org.talend.sap.model.bw.ISAPBWTableField;

/**
 * Resolves requested fields against the metadata of the DataSource of a BW data request.
 */
public class SAPDataSourceHelper extends AbstractSAPBWHelper {

    /**
     * Holds both the DataSource and source system names, through its data request, and the
     * requested field names.
     */
    private final SAPDataSourceRequest req;

    public SAPDataSourceHelper(ISAPConnection connection, SAPDataSourceRequest req) {
        super(connection);
        this.req = req;
    }

    @Override
    protected String getCategoryName() {
        return "DataSource";
    }

    @Override
    protected String getObjectName() {
        // Only the DataSource name is reported here, although the metadata lookup also uses the
        // source system name.
        return req.getDataRequest().getDataSourceName();
    }

    /**
     * An unknown field name fails in getActualFields with a RuntimeException.
     */
    public List<ISAPBWTableField> getFieldList() throws SAPException {
        ISAPBWDataRequest dataRequest = req.getDataRequest();
        // Each name maps to one field: if two fields share a name, the later one in the metadata
        // order replaces the earlier.
        Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>();
        for (ISAPBWTableField field : getMetadataService()
                .getDataSourceDetailByName(dataRequest.getDataSourceName(), dataRequest.getSourceSystemName())
                .getFields()) {
            fieldIndex.put(field.getName(), field);
        }
        List<ISAPBWTableField> fieldList = getActualFields(fieldIndex, req.getFieldNames());
        // The index is only needed to build the list, so it is emptied before returning.
        fieldIndex.clear();
        return fieldList;
    }
}
