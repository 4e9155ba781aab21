// Stand-in for SAP JCo: looks destinations up through the registered destination data provider.
package com.sap.conn.jco;

import java.util.Properties;

import com.sap.conn.jco.ext.Environment;

import sapsim.Destination;

/**
 * Resolves destination names through the registered {@link com.sap.conn.jco.ext.DestinationDataProvider}.
 */
public final class JCoDestinationManager {

	private JCoDestinationManager() {
	}

	public static JCoDestination getDestination(final String name) throws JCoException {
		// This stub throws here, unlike JCo, which then reads a destination file of that name.
		if (Environment.getDestinationDataProvider() == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "No destination data provider is registered");
		}
		final Properties properties;
		try {
			properties = Environment.getDestinationDataProvider().getDestinationProperties(name);
		} catch (final RuntimeException e) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + name + " could not be read: "
					+ e.getMessage());
		}
		if (properties == null) {
			throw new JCoException(JCoException.JCO_ERROR_CONFIGURATION, "Destination " + name + " does not exist");
		}
		return new Destination(name, properties);
	}
}
