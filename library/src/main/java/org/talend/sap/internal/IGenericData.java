package org.talend.sap.internal;

import java.util.Map;

/**
 * The values of the current row of a data source, by field name, behind the typed getters of
 * {@link org.talend.sap.IGenericDataAccess}.
 */
public interface IGenericData {

	String getValue(String fieldName);

	Map<String, String> getValues();

	/**
	 * Moves to the next row.
	 *
	 * @return true if there is one
	 */
	boolean hasMore();

	boolean hasValue(String fieldName);

	void setTrim(boolean trim);
}
