package org.talend.sap.model.table;

import java.util.List;

import org.talend.sap.model.SAPTableType;

/**
 * The structure of a SAP table as read from the data dictionary: its type and its fields.
 */
public interface ISAPTableMetadata extends ISAPTable {

	/**
	 * Returns the fields of the table in dictionary order
	 * 
	 * @return the field metadata
	 */
	List<ISAPTableFieldMetadata> getFields();

	/**
	 * Returns the dictionary type of the table or {@code null} if the type is not known
	 * 
	 * @return the table type
	 */
	SAPTableType getType();
}
