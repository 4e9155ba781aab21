package org.talend.sap.model.table;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.exception.SAPException;

/**
 * SAPTableData represents a table containing all or a subset of rows and columns of a SAP table.
 * 
 */
public interface ISAPTableData {

	/**
	 * Returns the data type \ precision metadata assigned to a specific field of the table
	 * 
	 * @param index the index of the column in the table
	 * @return the metadata object
	 */
	ISAPTableField getField(int index);

	/**
	 * Moves from the current row to the first row in the table
	 */
	void firstRow();

	/**
	 * The function obtains the number of columns in the table
	 * 
	 * @return number of columns in the table
	 */
	int getColumnCount();

	/**
	 * Evaluates how many rows are loaded in the table.
	 * 
	 * @return number of rows contained in the table
	 */
	int getRowCount();

	/**
	 * The function checks if the table is empty
	 * 
	 * @return true when the table is empty
	 */
	boolean isEmpty();

	/**
	 * Tells if the current row is the first row
	 * 
	 * @return true when the current row is the first row.
	 */
	boolean isFirstRow();

	/**
	 * Tells if the current row is the last row
	 * 
	 * @return true when the current row is the last row
	 */
	boolean isLastRow();

	/**
	 * Positions the table at the last row
	 */
	void lastRow();

	/**
	 * Moves the table to the next row
	 * 
	 * @return true when the next row exists or false when the table has reached the last row
	 */
	boolean nextRow();

	/**
	 * Positions the table on a specific row.
	 * 
	 * @param rowNumber the target row
	 */
	void setRow(int rowNumber);

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>BigDecimal</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the BigDecimal object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	BigDecimal getBigDecimal(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>BigDecimal</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the BigDecimal object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	BigDecimal getBigDecimal(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>BigInteger</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the BigInteger object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	BigInteger getBigInteger(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>BigInteger</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the BigInteger object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	BigInteger getBigInteger(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Byte</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Byte object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Byte getByte(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Byte</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Byte object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Byte getByte(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Date</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Date object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Date getDate(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Date</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Date object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Date getDate(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Double</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Double object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Double getDouble(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Double</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Double object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Double getDouble(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Float</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Float object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Float getFloat(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Float</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Float object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Float getFloat(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to an <b>Integer</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Integer object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Integer getInteger(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to an <b>Integer</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Integer object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Integer getInteger(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Long</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Long object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Long getLong(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Long</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Long object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Long getLong(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>byte[]</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the <b>byte[]</b> object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	byte[] getRaw(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>byte[]</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the <b>byte[]</b> object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	byte[] getRaw(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Short</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Short object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Short getShort(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Short</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Short object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	Short getShort(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>String</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the String object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	String getString(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>String</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the String object representing the field value if not null otherwise null
	 * @throws SAPException when field cast fails
	 */
	String getString(String fieldName) throws SAPException;

	/**
	 * Returns the field value at <b>index</b> position assuming that the field metadata type accepts
	 * cast to a <b>Date</b> type.
	 * 
	 * @param index the index of the selected field
	 * @return the Date object representing the field value if not null otherwise null
	 * @deprecated method is deprecated. Use <b>getDate</b> instead of this function.
	 * @throws SAPException when field cast fails
	 */
	@Deprecated
	Date getTime(int index) throws SAPException;

	/**
	 * Returns the field value by <b>fieldName</b> name assuming that the field metadata type accepts
	 * cast to a <b>Date</b> type.
	 * 
	 * @param fieldName the name of the field
	 * @return the Date object representing the field value if not null otherwise null
	 * @deprecated method is deprecated. Use <b>getDate</b> instead of this function.
	 * @throws SAPException when field cast fails
	 */
	@Deprecated
	Date getTime(String fieldName) throws SAPException;

	/**
	 * Checks if the field value at <b>index</b> position represents the, so-called, "NULL"
	 * value in the SAP system.
	 * 
	 * @param index the index of the selected field
	 * @return true when the field represents a null value.
	 * @throws SAPException when the field check fails.
	 */
	boolean isNull(int index) throws SAPException;

	/**
	 * Checks if the field value by <b>fieldName</b> name represents the, so-called, "NULL"
	 * value in the SAP system.
	 * 
	 * @param fieldName the name of the field
	 * @return true when the field represents a null value.
	 * @throws SAPException when the field check fails.
	 */
	boolean isNull(String fieldName) throws SAPException;

	/**
	 * Sets whether string values are trimmed when read.
	 * 
	 * @param trim {@code true} to trim string values
	 */
	void setTrim(boolean trim);

}
