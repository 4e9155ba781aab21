package org.talend.sap.model.bw;

/**
 * The SAP BW info object attribute detail interface.
 * <p>
 * Defines the attribute details of SAP BW info objects.
 */
public interface ISAPInfoObjectAttributeDetail {

	/**
	 * Gets the attribute table name.
	 * @return The table name.
	 */
	public String getTableName();

	/**
	 * Tests if attributes are time dependent.
	 * @return {@code true} if time dependent.
	 */
	public boolean isTimeDependent();
}
