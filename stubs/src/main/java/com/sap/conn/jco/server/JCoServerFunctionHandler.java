// Stand-in for SAP JCo: handles a function that SAP calls on a server.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

/**
 * Handles a call from SAP: reads the function's imports and tables, fills its exports.
 */
public interface JCoServerFunctionHandler {

	void handleRequest(JCoServerContext serverContext, JCoFunction function) throws JCoException;
}
