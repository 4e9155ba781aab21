/*
 * Declares read access to a set of rows: a row count, a row check, typed getters keyed by field
 * name, and per-field type, length and scale metadata. It is also iterable over strings.
 */
package org.talend.sap;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

public interface IGenericDataAccess extends Iterable<String> {
	void close();

	int getRowCount();

	boolean hasNextRow();

	BigDecimal getBigDecimal(String fieldName);

	BigInteger getBigInteger(String fieldName);

	Byte getByte(String fieldName);

	Date getDate(String fieldName);

	Double getDouble(String fieldName);

	Float getFloat(String fieldName);

	Integer getInteger(String fieldName);

	SAPInternalType getInternalType(String fieldName);

	int getLength(String fieldName);

	Long getLong(String fieldName);

	byte[] getRaw(String fieldName);

	Integer getScale(String fieldName);

	Short getShort(String fieldName);

	String getString(String fieldName);

	SAPType getType(String fieldName);

	/**
	 * The getters return boxed types or arrays, so isNull lets a caller test a field before
	 * unboxing its value.
	 */
	boolean isNull(String fieldName);
}
