// Stand-in for SAP JCo: registration of the destination and server data providers.
package com.sap.conn.jco.ext;

/**
 * Holds the one registered destination data provider and the one server data provider.
 */
public final class Environment {

	/** the destination data provider */
	private static DestinationDataProvider destinationDataProvider;
	/** the server data provider */
	private static ServerDataProvider serverDataProvider;

	private Environment() {
	}

	public static synchronized void registerDestinationDataProvider(final DestinationDataProvider provider) {
		if (destinationDataProvider != null) {
			throw new IllegalStateException("A destination data provider is already registered");
		}
		destinationDataProvider = provider;
	}

	public static synchronized void registerServerDataProvider(final ServerDataProvider provider) {
		if (serverDataProvider != null) {
			throw new IllegalStateException("A server data provider is already registered");
		}
		serverDataProvider = provider;
	}

	public static synchronized DestinationDataProvider getDestinationDataProvider() {
		return destinationDataProvider;
	}

	public static synchronized ServerDataProvider getServerDataProvider() {
		return serverDataProvider;
	}
}
