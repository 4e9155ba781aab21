package org.talend.sap.model.table;

import org.talend.sap.model.SAPType;

/**
 * One column of a SAP table. Fields are ordered by name.
 */
public interface ISAPTableField extends Comparable<ISAPTableField> {

	/**
	 * Returns the description of the field or {@code null} if it is unknown
	 * 
	 * @return the business description
	 */
	String getBusinessDescription();

	/**
	 * Returns the label of the field or {@code null} if it is unknown
	 * 
	 * @return the business name
	 */
	String getBusinessName();

	/**
	 * Returns the technical name of the field
	 * 
	 * @return the field name
	 */
	String getName();

	/**
	 * Returns the data type of the field
	 * 
	 * @return the field type
	 */
	SAPType getType();
}
