// Stand-in for SAP JCo: the context of a call that SAP makes on a server.
package com.sap.conn.jco.server;

import com.sap.conn.jco.JCoAttributes;

/**
 * The server, the TID of a transactional call and the attributes of SAP's connection.
 */
public interface JCoServerContext {

	String getTID();

	JCoAttributes getConnectionAttributes();
}
