// Stand-in for SAP JCo: gives the handler of a function called on a server.
package com.sap.conn.jco.server;

/**
 * Gives the handler of a function called on a server, null when there is none.
 */
public interface JCoServerFunctionHandlerFactory {

	JCoServerFunctionHandler getCallHandler(JCoServerContext serverContext, String functionName);
}
