// Stand-in for SAP JCo: the function and record type metadata of an SAP system.
package com.sap.conn.jco;

/**
 * Hands out functions (a new instance each time, null when unknown) and metadata.
 */
public interface JCoRepository {

	JCoFunction getFunction(String functionName) throws JCoException;

	JCoListMetaData getFunctionInterface(String functionName) throws JCoException;

	JCoRecordMetaData getRecordMetaData(String recordTypeName) throws JCoException;
}
