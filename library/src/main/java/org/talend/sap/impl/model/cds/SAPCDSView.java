package org.talend.sap.impl.model.cds;

import org.talend.sap.model.cds.ISAPCDSView;

/**
 * A CDS view as listed by SAP.
 */
public class SAPCDSView implements ISAPCDSView {

    /** the description of the view */
    private String description;
    /** the name of the view */
    private String name;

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
