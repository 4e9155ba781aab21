/*
 * Adds an ordered field list and a modification date to SAPADSO. Fields keep the order in which
 * add is called, and getFields returns that same list. The request classes depend on this order
 * for field positions and for sizing the row from the last field.
 */
package org.talend.sap.impl.model.adso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.talend.sap.model.adso.ISAPADSOField;
import org.talend.sap.model.adso.ISAPADSOMetadata;

public class SAPADSOMetadata extends SAPADSO implements ISAPADSOMetadata {

    /**
     * Initial capacity 32 is only a sizing hint; the list grows as fields are added.
     */
    private final List<ISAPADSOField> fields = new ArrayList<>(32);
    private Date modifiedAt;

    public SAPADSOMetadata() {

    }

    public void add(ISAPADSOField field) {
        fields.add(field);
    }

    @Override
    public List<ISAPADSOField> getFields() {
        return fields;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }
}
