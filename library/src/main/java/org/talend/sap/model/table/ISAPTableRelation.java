package org.talend.sap.model.table;

/**
 * A field of another table that uses the given table as its check table.
 */
public interface ISAPTableRelation {

	/**
	 * Returns the name of the field that holds the foreign key
	 * 
	 * @return the field name
	 */
	String getFieldName();

	/**
	 * Returns the name of the table that holds the foreign key
	 * 
	 * @return the table name
	 */
	String getTableName();

	/**
	 * The function tells if the values of the field are checked against the check table
	 * 
	 * @return {@code true} when the check is active or otherwise {@code false}
	 */
	boolean isChecked();
}
