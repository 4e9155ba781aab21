// Stand-in for SAP JCo: a structure (a record of a named record type).
package com.sap.conn.jco;

/**
 * A structure: one record of a record type.
 */
public interface JCoStructure extends JCoRecord {
}
