package org.talend.sap.model.bapi;

/**
 * A BAPI as found by the BAPI search: its name, group and short text.
 */
public interface ISAPBapi {

	/**
	 * Returns the short text of the BAPI or {@code null} if it is unknown
	 * 
	 * @return the description
	 */
	String getDescription();

	/**
	 * Returns the name of the function group of the BAPI or {@code null} if it is unknown
	 * 
	 * @return the group name
	 */
	String getGroupName();

	/**
	 * Returns the name of the BAPI
	 * 
	 * @return the BAPI name
	 */
	String getName();
}
