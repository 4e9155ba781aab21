package org.talend.sap.model.bapi;

/**
 * A function group as found by the group search: its name and short text.
 */
public interface ISAPBapiGroup {

	/**
	 * Returns the short text of the group or {@code null} if it is unknown
	 * 
	 * @return the description
	 */
	String getDescription();

	/**
	 * Returns the name of the group
	 * 
	 * @return the group name
	 */
	String getName();
}
