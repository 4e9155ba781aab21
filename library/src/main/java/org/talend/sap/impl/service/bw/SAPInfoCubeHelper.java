/*
 * Loads the InfoCube detail by the request's cube name through the inherited metadata service and
 * indexes its fields by name. It then hands that index with the requested field names to the
 * inherited getActualFields, which builds the returned list. The protected overrides give the base
 * helper the label "InfoCube" and the cube name.
 */
package org.talend.sap.impl.service.bw;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.ISAPConnection;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.request.SAPInfoCubeRequest;
import org.talend.sap.model.bw.ISAPBWTableField;

/**
 * Resolves requested fields against the metadata of an InfoCube.
 */
public class SAPInfoCubeHelper extends AbstractSAPBWHelper {

    private final SAPInfoCubeRequest req;

    public SAPInfoCubeHelper(ISAPConnection connection, SAPInfoCubeRequest req) {
        super(connection);
        this.req = req;
    }

    @Override
    protected String getCategoryName() {
        return "InfoCube";
    }

    @Override
    protected String getObjectName() {
        return req.getName();
    }

    /**
     * An unknown field name fails in getActualFields with a RuntimeException.
     */
    public List<ISAPBWTableField> getFieldList() throws SAPException {
        Map<String, ISAPBWTableField> fieldIndex = new HashMap<String, ISAPBWTableField>();
        // The lookup takes only the cube name, with no source system, unlike the DataSource
        // helper.
        for (ISAPBWTableField field : getMetadataService().getInfoCubeDetailByName(req.getName()).getFields()) {
            // A second field with the same name replaces the first in the index.
            fieldIndex.put(field.getName(), field);
        }
        List<ISAPBWTableField> fieldList = getActualFields(fieldIndex, req.getFieldNames());
        fieldIndex.clear();
        return fieldList;
    }
}
