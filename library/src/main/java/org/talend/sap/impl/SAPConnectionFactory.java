/*
 * Creates SAP connections through one shared factory instance. Each createConnection overload ends
 * in the synchronized variant, which checks the properties, takes an existing destination name
 * from "destination.name" or registers the properties through the inherited provider to get a new
 * name, and then looks the destination up in JCoDestinationManager. The destination is wrapped in
 * an IDoc-only or a general connection, and JCo failures become SAPException with the
 * configuration error code. The remaining methods pass middleware and trace settings straight to
 * JCo.
 */
package org.talend.sap.impl;

import com.sap.conn.jco.JCo;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRuntimeException;

import java.util.Properties;

import org.talend.sap.ISAPConnection;
import org.talend.sap.ISAPConnectionFactory;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.idoc.SAPIDocConnection;

/**
 * Factory for creating connections to SAP.
 */
public class SAPConnectionFactory extends AbstractSAPFactory implements ISAPConnectionFactory {

	/** the prefix of a client property */
	private static final String CLIENT_PROPERTY_PREFIX = "jco.client.";
	/** the property for the destination name */
	private static final String PROP_DESTINATION_NAME = "destination.name";
	/** the singleton instance */
	private static final ISAPConnectionFactory INSTANCE = new SAPConnectionFactory();

	/**
	 * Gets the factory instance.
	 *
	 * @return the factory instance
	 */
	public static ISAPConnectionFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates a new instance of {@code SAPConnectionFactory}.
	 */
	protected SAPConnectionFactory() {
		super();
	}

	public ISAPConnection createConnection(final String destinationName) throws SAPException {
		if (destinationName == null) {
			throw new IllegalArgumentException("The given destination name is null.");
		} else if (destinationName.isEmpty()) {
			throw new IllegalArgumentException("The given destination name is empty.");
		}

		// The name is wrapped in properties so that the name-only path runs the same checks as any
		// other call.
		final Properties properties = new Properties();
		properties.put(PROP_DESTINATION_NAME, destinationName);

		return createConnection(properties, false);
	}

	public ISAPConnection createConnection(final Properties properties) throws SAPException {
		return createConnection(properties, false);
	}

	/**
	 * Synchronizing on the shared instance serializes destination registration and lookup across
	 * threads.
	 */
	@Override
	public synchronized ISAPConnection createConnection(final Properties properties, final boolean idocOnly) throws SAPException {
		if (properties == null) {
			throw new IllegalArgumentException("The given connection properties are null.");
		} else if (properties.isEmpty()) {
			throw new IllegalArgumentException("The given connection properties are empty.");
		}

		// At least one key must be a client key or the destination name; for example a set holding
		// only "jco.server.gwhost" is rejected as malformed.
		boolean malformed = true;
		for (final Object key : properties.keySet()) {
			if (!(key instanceof String)) {
				continue;
			}
			final String propertyName = (String) key;
			if (propertyName.startsWith(CLIENT_PROPERTY_PREFIX) || PROP_DESTINATION_NAME.equals(propertyName)) {
				malformed = false;
				break;
			}
		}
		if (malformed) {
			throw new IllegalArgumentException("The given connection properties are malformed.");
		}

		// When a name is given, every other property is ignored and nothing new is registered; the
		// destination must already be known to the provider.
		String destinationName = properties.getProperty(PROP_DESTINATION_NAME);
		if (destinationName == null) {
			// The whole property set is registered, not just the client keys, and the generated
			// UUID becomes the name looked up below.
			destinationName = addDestinationProperties(properties);
		}

		ISAPConnection connection = null;
		try {
			if (idocOnly) {
				connection = new SAPIDocConnection(JCoDestinationManager.getDestination(destinationName));
			} else {
				connection = new SAPConnection(JCoDestinationManager.getDestination(destinationName));
			}
		} catch (final JCoException e) {
			// Both checked and unchecked JCo failures are reported with the same configuration
			// error code.
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_CONFIGURATION).build();
		} catch (final JCoRuntimeException e) {
			throw SAPUtil.createExceptionBuilder(e).errorCode(SAPException.ERROR_CONFIGURATION).build();
		}

		return connection;
	}

	public void setMiddleWareProperties(final Properties properties) {
		// Only string keys with string values are passed on; each one is set as a global JCo
		// middleware property.
		for (final String key : properties.stringPropertyNames()) {
			JCo.setMiddlewareProperty(key, properties.getProperty(key));
		}
	}

	public void setTrace(final int level, final String filePath) {
		JCo.setTrace(level, filePath);
	}
}
