package org.talend.sap.impl;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

/**
 * Abstract factory for the scope of the SAP connection.
 */
abstract class AbstractSAPFactory {

	/** the prefix for an api property */
	private static final String API_PROPERTY_PREFIX = "api.";
	/** the prefix for a server property */
	private static final String SERVER_PROPERTY_PREFIX = "jco.server.";
	/** the connection data provider instance */
	private static final SAPConnectionDataProvider CONNECTION_DATA_PROVIDER = new SAPConnectionDataProvider();
	/** the server data provider instance */
	private static final SAPServerDataProvider SERVER_DATA_PROVIDER = new SAPServerDataProvider();

	static {
		// JCo throws IllegalStateException when a provider of that kind is already registered; it
		// is ignored so loading this class still succeeds.
		try {
			Environment.registerDestinationDataProvider(CONNECTION_DATA_PROVIDER);
		} catch (final IllegalStateException e) {
			// a provider is already registered
		}
		try {
			Environment.registerServerDataProvider(SERVER_DATA_PROVIDER);
		} catch (final IllegalStateException e) {
			// a provider is already registered
		}
	}

	/**
	 * Adds the destination properties to the destination provider.
	 *
	 * @param connectionProperties
	 *            the destination properties
	 * @return the destination name
	 */
	protected String addDestinationProperties(final Properties connectionProperties) {
		return CONNECTION_DATA_PROVIDER.addDestinationProperties(connectionProperties);
	}

	/**
	 * Adds the server properties to the server data provider.
	 *
	 * @param properties
	 *            the server properties
	 * @return the server name
	 */
	protected String addServerProperties(final Properties properties) {

		final Properties clientProperties = new Properties();
		final Properties serverProperties = new Properties();

		// Non-String keys are dropped. Keys starting with "jco.server." or "api." go to the
		// server, and every other key goes to the client destination.
		for (final Object key : properties.keySet()) {
			if (key instanceof String) {
				final String propertyKey = (String) key;
				if (isServerProperty(propertyKey)) {
					serverProperties.setProperty(propertyKey, properties.getProperty(propertyKey));
				} else {
					clientProperties.setProperty(propertyKey, properties.getProperty(propertyKey));
				}
			}
		}

		// This must run before the client properties are registered, so that the destination
		// already holds an ashost filled from gwhost.
		checkHostProperties(clientProperties, serverProperties);

		// Create a destination for the server connection
		final String repositoryDestination = addDestinationProperties(clientProperties);
		// The server reaches its repository through this generated destination, whose name is a
		// random UUID.
		serverProperties.setProperty("jco.server.repository_destination", repositoryDestination);

		return SERVER_DATA_PROVIDER.addServerProperties(serverProperties);
	}

	/**
	 * Fills a missing client ashost property from the server gwhost property and vice versa.
	 *
	 * @param clientProperties
	 *            the client properties
	 * @param serverProperties
	 *            the server properties
	 */
	protected void checkHostProperties(final Properties clientProperties, final Properties serverProperties) {
		final String asHost = "jco.client.ashost";
		final String gwHost = "jco.server.gwhost";

		// At least one of the two hosts must be given. If both are missing, setProperty receives
		// null and throws NullPointerException.
		clientProperties.setProperty(asHost,
				clientProperties.getProperty(asHost, serverProperties.getProperty(gwHost)));
		serverProperties.setProperty(gwHost,
				serverProperties.getProperty(gwHost, clientProperties.getProperty(asHost)));
	}

	/**
	 * Determines whether the given property is a property for the SAP client or a property for the SAP server.
	 *
	 * @param propertyKey
	 *            the property key
	 * @return true if the property is a server property otherwise false
	 */
	protected boolean isServerProperty(final String propertyKey) {
		// Keys starting with "api." also count as server properties, not client ones.
		return propertyKey.startsWith(SERVER_PROPERTY_PREFIX) || propertyKey.startsWith(API_PROPERTY_PREFIX);
	}
}
