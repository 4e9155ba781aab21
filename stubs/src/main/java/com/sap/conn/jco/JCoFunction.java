// Stand-in for SAP JCo: a function module call with its parameter lists.
package com.sap.conn.jco;

/**
 * A call of a remote function module: fill the imports, execute, read the exports.
 */
public interface JCoFunction {

	String getName();

	JCoParameterList getImportParameterList();

	JCoParameterList getExportParameterList();

	JCoParameterList getChangingParameterList();

	JCoParameterList getTableParameterList();

	void execute(JCoDestination destination) throws JCoException;
}
