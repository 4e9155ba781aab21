package org.talend.sap.impl;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.server.DefaultServerHandlerFactory;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerFactory;

import java.util.Properties;

import org.talend.sap.ISAPServer;
import org.talend.sap.ISAPServerFactory;
import org.talend.sap.bw.ISAPBWSourceSystem;
import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDocReceiver;
import org.talend.sap.impl.bw.SAPBWSourceSystem;
import org.talend.sap.impl.idoc.SAPIDocReceiver;
import org.talend.sap.impl.idoc.SAPIDocTransaction;

/**
 * Factory for creating SAP servers: IDoc receivers and BW source systems.
 */
public class SAPServerFactory extends AbstractSAPFactory implements ISAPServerFactory {

	/** the singleton instance */
	private static final ISAPServerFactory INSTANCE = new SAPServerFactory();

	/**
	 * Gets the factory instance.
	 *
	 * @return the factory instance
	 */
	public static ISAPServerFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a new instance of {@code SAPServerFactory}.
	 */
	protected SAPServerFactory() {
		super();
	}

	@Override
	public ISAPIDocReceiver createIDocReceiver(final Properties properties) throws SAPException {
		return createIDocReceiver(properties, false);
	}

	@Override
	public synchronized ISAPIDocReceiver createIDocReceiver(final Properties properties, final boolean idocTypeFromServer)
			throws SAPException {
		// With a wait timeout each received package waits for its commit or rollback.
		final String timeout = properties.getProperty(ISAPServer.PROP_IDOC_TRANSACTION_WAIT_TIMEOUT);
		final SAPIDocReceiver receiver = timeout != null ? new SAPIDocTransaction(Long.parseLong(timeout.trim()))
				: new SAPIDocReceiver();

		final JCoServer server = createServer(properties);
		final DefaultServerHandlerFactory.FunctionHandlerFactory functionHandlerFactory = new DefaultServerHandlerFactory.FunctionHandlerFactory();
		functionHandlerFactory.registerHandler(receiver.getName(), receiver);
		server.setCallHandlerFactory(functionHandlerFactory);
		receiver.setServer(new AbstractSAPServer(server) {
			// the lifecycle of the receiver's server
		});
		return receiver;
	}

	@Override
	public synchronized ISAPBWSourceSystem createSourceSystem(final Properties properties) throws SAPException {
		return new SAPBWSourceSystem(createServer(properties));
	}

	/**
	 * Creates the JCo server for the given properties.
	 *
	 * @param properties
	 *            the server and client properties
	 * @return the server
	 * @throws SAPException
	 *             if the server could not be created
	 */
	protected JCoServer createServer(final Properties properties) throws SAPException {
		try {
			return JCoServerFactory.getServer(addServerProperties(properties));
		} catch (final JCoException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_CONFIGURATION).build();
		} catch (final JCoRuntimeException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_CONFIGURATION).build();
		}
	}
}
