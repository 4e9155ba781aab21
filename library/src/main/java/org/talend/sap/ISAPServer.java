package org.talend.sap;

/**
 * The SAP server interface.
 */
public interface ISAPServer {
	
	// server properties
	public static final String PROP_GATEWAY_HOST = "jco.server.gwhost";
	/**
	 * The server keys share the jco.server prefix, which keeps them apart from the jco.client keys
	 * in ISAPConnection. ISAPBWSourceSystem and ISAPIDocReceiver both inherit them.
	 */
	public static final String PROP_GATEWAY_SERVICE = "jco.server.gwserv";
	public static final String PROP_PROGRAM_ID = "jco.server.progid";
	public static final String PROP_CONNECTION_COUNT = "jco.server.connection_count";
	public static final String PROP_MAX_STARTUP_DELEAY = "jco.server.max_startup_delay";
	public static final String PROP_TRACE = "jco.server.trace";
	public static final String PROP_WORKER_THREAD_COUNT = "jco.server.worker_thread_count";
	public static final String PROP_WORKER_THREAD_COUNT_MIN = "jco.server.worker_thread_min_count";
	/**
	 * This key has the api prefix, like the special API keys in ISAPConnection, and not the
	 * jco.server prefix.
	 */
	public static final String PROP_IDOC_TRANSACTION_WAIT_TIMEOUT = "api.idoc_transaction_wait_timout";
	
	/**
	 * Tests if server is alive.
	 *
	 * @return {@code true} if this server is alive.
	 */
	public boolean isAlive();
	
	/**
	 * Tests if server is in started state.
	 *
	 * @return {@code true} if server is in started state.
	 */
	public boolean isStarted();
	
	/**
	 * Tests if server is in stopped state.
	 *
	 * @return {@code true} if server is in stopped state.
	 */
	public boolean isStopped();
	
	/**
	 * Starts this server.
	 */
	public void start();
	
	/**
	 * Stops this server.
	 */
	public void stop();
	
}
