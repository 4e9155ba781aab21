package org.talend.sap.model.table;

import org.talend.sap.model.SAPInternalType;

/**
 * The extension to the {@link ISAPTableField} interface providing the table structure metadata
 * 
 */
public interface ISAPTableFieldMetadata extends ISAPTableField {

	/**
	 * Returns the check table name assigned to this field <br/>or {@code null} if a check table is not
	 * assigned
	 * 
	 * @return the check table name
	 */
	String getCheckTableName();

	/**
	 * Returns the internal SAP type of the field or {@code null} if this metadata is unavailable
	 * 
	 * @return the internal type
	 */
	SAPInternalType getInternalType();

	/**
	 * Returns the amount of bytes occupied by the SAP field <br/>or {@code null} if this metadata is
	 * unavailable
	 * 
	 * @return the field length
	 */
	Integer getLength();

	/**
	 * Returns the max number of characters for the field so that it can be displayed on screen <br/>or
	 * {@code null} if this metadata is unavailable
	 * 
	 * @return the output length
	 */
	Integer getOutputLength();

	/**
	 * Returns the name of the field referenced by this table field or {@code null} if this field does
	 * not reference to any field.
	 * 
	 * @return the referenced field name
	 */
	String getReferencedFieldName();

	/**
	 * Returns the name of the table referenced by this table field or {@code null} if this field does
	 * not reference to any table.
	 * 
	 * @return the referenced table name
	 */
	String getReferencedTableName();

	/**
	 * Returns the number of decimal places in the fractional part of the field or {@code null} if this
	 * metadata is unavailable
	 * 
	 * @return the number of decimal places
	 */
	Integer getScale();

	/**
	 * The function tells if the field is a foreign key
	 * 
	 * @return {@code true} when this field is a foreign key or otherwise {@code false}
	 */
	boolean isForeignKey();

	/**
	 * The function tells if the field is a key
	 * 
	 * @return {@code true} when this field is a primary key or otherwise {@code false}
	 */
	boolean isKey();

	/**
	 * The function tells if this field contains referencing data
	 * 
	 * @return {@code true} when this field contains reference data or otherwise {@code false}
	 */
	boolean isReference();
}
