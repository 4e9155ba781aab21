// Stand-in SAP system: a JCo server of the JCo stand-in, registered at the SAP system its gwhost names.
package sapsim;

import java.util.Properties;

import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFunctionHandlerFactory;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerTIDHandler;

/**
 * A server: started, it registers under jco.server.progid at the {@link SAPSystem} of host jco.server.gwhost (state
 * ALIVE); when no system has that host it stays STARTED and gets no calls.
 */
public final class Server implements JCoServer {

	/** the name */
	private final String name;
	/** the properties */
	private final Properties properties;
	/** the state */
	private volatile JCoServerState state = JCoServerState.STOPPED;
	/** the call handler factory */
	private volatile JCoServerFunctionHandlerFactory callHandlerFactory;
	/** the TID handler */
	private volatile JCoServerTIDHandler tidHandler;

	public Server(final String name, final Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	String getProgramID() {
		return properties.getProperty("jco.server.progid");
	}

	String getGatewayHost() {
		return properties.getProperty("jco.server.gwhost");
	}

	@Override
	public synchronized void start() {
		final SAPSystem system = SAPSystem.get(getGatewayHost());
		if (system != null) {
			system.register(this);
			state = JCoServerState.ALIVE;
		} else {
			state = JCoServerState.STARTED;
		}
	}

	@Override
	public synchronized void stop() {
		state = JCoServerState.STOPPING;
		final SAPSystem system = SAPSystem.get(getGatewayHost());
		if (system != null) {
			system.unregister(this);
		}
		state = JCoServerState.STOPPED;
	}

	@Override
	public JCoServerState getState() {
		return state;
	}

	@Override
	public void setCallHandlerFactory(final JCoServerFunctionHandlerFactory factory) {
		this.callHandlerFactory = factory;
	}

	JCoServerFunctionHandlerFactory getCallHandlerFactory() {
		return callHandlerFactory;
	}

	@Override
	public void setTIDHandler(final JCoServerTIDHandler handler) {
		this.tidHandler = handler;
	}

	JCoServerTIDHandler getTIDHandler() {
		return tidHandler;
	}

	@Override
	public String toString() {
		return name + "(" + getProgramID() + "@" + getGatewayHost() + ", " + state + ")";
	}
}
