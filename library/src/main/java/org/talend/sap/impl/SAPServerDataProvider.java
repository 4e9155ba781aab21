package org.talend.sap.impl;

import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The provider for SAP server data.
 */
public class SAPServerDataProvider implements ServerDataProvider {

	/** the index of server data instances */
	private final ConcurrentHashMap<String, Properties> serverDataIndex;

	/**
	 * Creates a new instance of {@code SAPServerDataProvider}.
	 */
	public SAPServerDataProvider() {
		this.serverDataIndex = new ConcurrentHashMap<>();
	}

	/**
	 * Adds the server properties to the provider.
	 *
	 * @param serverProperties
	 *            the server properties
	 * @return the server name
	 */
	protected String addServerProperties(final Properties serverProperties) {
		final String serverName = UUID.randomUUID().toString();
		this.serverDataIndex.putIfAbsent(serverName, serverProperties);
		return serverName;
	}

	@Override
	public Properties getServerProperties(final String serverName) {
		return this.serverDataIndex.get(serverName);
	}

	@Override
	public void setServerDataEventListener(final ServerDataEventListener eventListener) {

	}

	@Override
	public boolean supportsEvents() {
		return false;
	}
}
