// Stand-in for SAP JCo: the service interface that supplies server properties.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the properties of a server by name.
 */
public interface ServerDataProvider {

	Properties getServerProperties(String serverName);

	void setServerDataEventListener(ServerDataEventListener listener);

	boolean supportsEvents();
}
