package org.talend.sap.model.table;

/**
 * A SAP table as found by the table search: its name and its description.
 */
public interface ISAPTable {

	/**
	 * Returns the description of the table or {@code null} if it is unknown
	 * 
	 * @return the table description
	 */
	String getDescription();

	/**
	 * Returns the name of the table
	 * 
	 * @return the table name
	 */
	String getName();
}
