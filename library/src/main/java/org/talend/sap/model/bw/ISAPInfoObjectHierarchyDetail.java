package org.talend.sap.model.bw;

/**
 * The SAP BW info object hierarchy detail interface.
 * <p>
 * Defines the hierarchy details of SAP BW info objects.
 */
public interface ISAPInfoObjectHierarchyDetail {
	
	/**
	 * Gets the hierarchy table name.
	 * @return The table name.
	 */
	public String getTableName();

	/**
	 * Gets the reference characteristic, or {@code null} if there is none.
	 * @return The reference characteristic.
	 */
	public String getReferenceCharacteristic();
	
	/**
	 * Tests if hierarchies are time dependent.
	 * @return {@code true} if time dependent.
	 */
	public boolean isTimeDependent();

}
