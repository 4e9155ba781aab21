// Stand-in for SAP JCo: metadata of a structure or table line type.
package com.sap.conn.jco;

/**
 * Metadata of a structure or a table line, named by its record type.
 */
public interface JCoRecordMetaData extends JCoMetaData {
}
