// Stand-in for SAP JCo: metadata of a function's parameters.
package com.sap.conn.jco;

/**
 * Metadata of parameters: besides the field data, the direction, optional flag and default value of each.
 */
public interface JCoListMetaData extends JCoMetaData {

	boolean isImport(int index);

	boolean isExport(int index);

	boolean isChanging(int index);

	boolean isOptional(int index);

	String getDefault(int index);
}
