// Stand-in for SAP JCo: builds servers from the registered server data provider's properties.
package com.sap.conn.jco.server;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.Environment;

import sapsim.Server;

/**
 * Gives the server of a name, built once from the properties of the registered server data provider.
 */
public final class JCoServerFactory {

	/** the servers by name */
	private static final Map<String, JCoServer> SERVERS = new ConcurrentHashMap<>();

	private JCoServerFactory() {
	}

	public static synchronized JCoServer getServer(final String serverName) throws JCoException {
		final JCoServer known = SERVERS.get(serverName);
		if (known != null) {
			return known;
		}
		if (Environment.getServerDataProvider() == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "No server data provider is registered");
		}
		final Properties properties;
		try {
			properties = Environment.getServerDataProvider().getServerProperties(serverName);
		} catch (final RuntimeException e) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Server " + serverName + " could not be read: "
					+ e.getMessage());
		}
		if (properties == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Server " + serverName + " does not exist");
		}
		final JCoServer server = new Server(serverName, properties);
		SERVERS.put(serverName, server);
		return server;
	}
}
