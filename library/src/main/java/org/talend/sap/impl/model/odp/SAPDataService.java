package org.talend.sap.impl.model.odp;

import org.talend.sap.model.SAPDataServiceType;
import org.talend.sap.model.odp.ISAPDataService;

/**
 * A data service (ODP source) as listed by SAP.
 */
public class SAPDataService implements ISAPDataService {
    /** the description in the logon language */
    private String description;
    /** the name of the data service */
    private String name;
    /** the kind of data it delivers */
    private SAPDataServiceType type;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SAPDataServiceType getType() {
        return type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(SAPDataServiceType type) {
        this.type = type;
    }
}
