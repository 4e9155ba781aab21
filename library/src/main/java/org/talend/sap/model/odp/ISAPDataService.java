package org.talend.sap.model.odp;

import org.talend.sap.model.SAPDataServiceType;

/**
 * A data service (ODP source) of an SAP system.
 */
public interface ISAPDataService {

	String getName();

	String getDescription();

	SAPDataServiceType getType();
}
