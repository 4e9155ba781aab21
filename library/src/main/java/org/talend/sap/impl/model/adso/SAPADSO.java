package org.talend.sap.impl.model.adso;

import org.talend.sap.model.adso.ISAPADSO;

/**
 * An ADSO as listed by SAP BW.
 */
public class SAPADSO implements ISAPADSO {

    /** the long text of the ADSO */
    private String description;
    /** the technical name of the ADSO */
    private String name;

    public SAPADSO() {
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }
}
