/*
 * Adds the field and parameter lists of a CDS view to what SAPCDSView holds. The setters store the
 * given lists as they are and the getters return those same references, both null until set.
 */
package org.talend.sap.impl.model.cds;

import java.util.List;

import org.talend.sap.model.cds.ISAPCDSViewField;
import org.talend.sap.model.cds.ISAPCDSViewMetadata;
import org.talend.sap.model.cds.ISAPCDSViewParameter;

public class SAPCDSViewMetadata extends SAPCDSView implements ISAPCDSViewMetadata {

    private List<ISAPCDSViewField> fields;
    private List<ISAPCDSViewParameter> parameters;

    public List<ISAPCDSViewField> getFields() {
        return fields;
    }

    public List<ISAPCDSViewParameter> getParameters() {
        return parameters;
    }

    public void setFields(List<ISAPCDSViewField> fields) {
        this.fields = fields;
    }

    public void setParameters(List<ISAPCDSViewParameter> parameters) {
        this.parameters = parameters;
    }

}
