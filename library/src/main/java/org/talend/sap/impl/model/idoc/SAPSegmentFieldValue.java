package org.talend.sap.impl.model.idoc;

import org.talend.sap.model.idoc.ISAPSegmentFieldValue;

/**
 * Plain holder for an allowed value of a segment field and its description.
 */
public class SAPSegmentFieldValue implements ISAPSegmentFieldValue {
    /** the description */
    private String description;
    /** the value */
    private String value;

    public String getDescription() {
        return description;
    }

    public String getValue() {
        return value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
