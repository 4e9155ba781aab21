/*
 * Adds a field list and full and delta extraction flags to the data service description inherited
 * from SAPDataService. Both flags default to false, and the list stays null until setFields runs.
 */
package org.talend.sap.impl.model.odp;

import java.util.List;

import org.talend.sap.model.odp.ISAPDataServiceField;
import org.talend.sap.model.odp.ISAPDataServiceMetadata;

public class SAPDataServiceMetadata extends SAPDataService implements ISAPDataServiceMetadata {
    private boolean deltaExtraction;
    private List<ISAPDataServiceField> fields;
    private boolean fullExtraction;

    public List<ISAPDataServiceField> getFields() {
        return fields;
    }

    public boolean supportsDeltaExtraction() {
        return deltaExtraction;
    }

    public boolean supportsFullExtraction() {
        return fullExtraction;
    }

    public void setDeltaExtraction(boolean deltaExtraction) {
        this.deltaExtraction = deltaExtraction;
    }

    /**
     * The list is stored as given rather than copied, so later changes made by the caller show
     * through getFields.
     */
    public void setFields(List<ISAPDataServiceField> fields) {
        this.fields = fields;
    }

    public void setFullExtraction(boolean fullExtraction) {
        this.fullExtraction = fullExtraction;
    }
}
