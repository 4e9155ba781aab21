// Stand-in for SAP JCo: the import, export, changing or table parameters of a function.
package com.sap.conn.jco;

/**
 * The parameters of one direction of a function, as a record.
 */
public interface JCoParameterList extends JCoRecord {
}
