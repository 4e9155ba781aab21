// Stand-in for SAP JCo: a server that SAP calls by its program id through the gateway.
package com.sap.conn.jco.server;

/**
 * A server registered at an SAP gateway under a program id; SAP's calls go to the handler the call handler factory
 * gives, with transactional calls passing the TID handler.
 */
public interface JCoServer {

	void start();

	void stop();

	JCoServerState getState();

	void setCallHandlerFactory(JCoServerFunctionHandlerFactory factory);

	void setTIDHandler(JCoServerTIDHandler handler);
}
