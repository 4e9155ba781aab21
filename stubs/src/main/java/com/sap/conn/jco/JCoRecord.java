// Stand-in for SAP JCo: a record of typed fields (parameter list, structure or table row).
package com.sap.conn.jco;

import java.util.Date;

/**
 * Typed fields read and written by name or index; values are converted to and from the field's JCo type, and a value
 * that cannot be converted throws {@link JCoRuntimeException}.
 */
public interface JCoRecord {

	JCoMetaData getMetaData();

	Object getValue(String name);

	String getString(String name);

	String getString(int index);

	int getInt(String name);

	long getLong(String name);

	short getShort(String name);

	char getChar(String name);

	char[] getCharArray(String name);

	char[] getCharArray(int index);

	Date getDate(String name);

	JCoStructure getStructure(String name);

	JCoTable getTable(String name);

	boolean isInitialized(String name);

	String toXML(String name);

	String toXML();

	void setValue(String name, Object value);

	void setValue(String name, String value);

	void setValue(String name, char value);

	void setValue(String name, int value);

	void setValue(String name, char[] value);

	void setValue(String name, char[] value, int offset, int length);

	void setValue(String name, byte[] value);

	void setValue(String name, Date value);

	void setValue(int index, Object value);

	void setValue(int index, String value);

	void setValue(int index, char[] value);

	void setValue(int index, int value);
}
