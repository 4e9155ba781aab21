package org.talend.sap.model.bw;

import org.talend.sap.model.SAPInfoObjectType;

/**
 * The SAP BW info object interface.
 */
public interface ISAPInfoObject {

	public String getDescription();

	public String getName();

	public SAPInfoObjectType getType();

	public boolean isActive();
}
