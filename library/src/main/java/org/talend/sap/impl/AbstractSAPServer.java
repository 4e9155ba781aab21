package org.talend.sap.impl;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerState;

import org.talend.sap.ISAPServer;

/**
 * Abstract SAP server, the lifecycle of a JCo server.
 */
public abstract class AbstractSAPServer implements ISAPServer {

	/** the server instance */
	protected final JCoServer server;

	/**
	 * Creates a new instance of {@code AbstractSAPServer}.
	 *
	 * @param server
	 *            the JCo server
	 */
	protected AbstractSAPServer(final JCoServer server) {
		this.server = server;
	}

	@Override
	public boolean isAlive() {
		return this.server.getState() == JCoServerState.ALIVE;
	}

	@Override
	public boolean isStarted() {
		final JCoServerState state = this.server.getState();
		return state == JCoServerState.STARTED || state == JCoServerState.ALIVE;
	}

	@Override
	public boolean isStopped() {
		final JCoServerState state = this.server.getState();
		return state == JCoServerState.STOPPED || state == JCoServerState.DEAD;
	}

	@Override
	public void start() {
		this.server.start();
	}

	@Override
	public void stop() {
		this.server.stop();
	}
}
