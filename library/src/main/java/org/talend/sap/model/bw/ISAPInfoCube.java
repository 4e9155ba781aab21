package org.talend.sap.model.bw;

/**
 * The SAP BW InfoCube interface.
 */
public interface ISAPInfoCube {

	public String getDescription();

	public String getInfoAreaName();

	public String getName();

	public boolean isActive();
}
