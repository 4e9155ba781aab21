// Stand-in for SAP JCo: metadata of a record or parameter list (field names, types, lengths).
package com.sap.conn.jco;

/**
 * Describes the fields of a record: name, JCo type, length, decimals, description and, for structures and tables,
 * the name of the record type.
 */
public interface JCoMetaData {

	int TYPE_CHAR = 0;
	int TYPE_NUM = 1;
	int TYPE_BCD = 2;
	int TYPE_DATE = 3;
	int TYPE_TIME = 4;
	int TYPE_BYTE = 5;
	int TYPE_INT = 6;
	int TYPE_INT1 = 7;
	int TYPE_INT2 = 8;
	int TYPE_FLOAT = 9;
	int TYPE_DECF16 = 10;
	int TYPE_DECF34 = 11;
	int TYPE_STRING = 12;
	int TYPE_XSTRING = 13;
	int TYPE_STRUCTURE = 14;
	int TYPE_TABLE = 15;

	String getName();

	int getFieldCount();

	String getName(int index);

	int getType(int index);

	int getType(String name);

	int getLength(int index);

	int getDecimals(int index);

	String getDescription(int index);

	String getRecordTypeName(int index);

	boolean hasField(String name);

	boolean isStructure(int index);

	boolean isStructure(String name);

	boolean isTable(int index);

	boolean isTable(String name);
}
