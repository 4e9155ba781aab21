// Stand-in for SAP JCo: the service interface that supplies destination properties.
package com.sap.conn.jco.ext;

import java.util.Properties;

/**
 * Supplies the properties of a destination by name.
 */
public interface DestinationDataProvider {

	Properties getDestinationProperties(String destinationName);

	void setDestinationDataEventListener(DestinationDataEventListener listener);

	boolean supportsEvents();
}
