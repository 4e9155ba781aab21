package org.talend.sap.model.bw;

/**
 * The SAP BW DataStore Object (DSO) interface.
 */
public interface ISAPDataStoreObject {

	public String getDescription();

	public String getInfoAreaName();

	public String getName();

	public boolean isActive();
}
