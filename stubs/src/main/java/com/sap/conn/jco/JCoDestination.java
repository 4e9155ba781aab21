// Stand-in for SAP JCo: a destination, the configured way to an SAP system.
package com.sap.conn.jco;

import java.util.Properties;

/**
 * A named destination with the properties its provider gave.
 */
public interface JCoDestination {

	String getDestinationName();

	Properties getProperties();

	String getLanguage();

	String getUser();

	JCoRepository getRepository() throws JCoException;

	JCoAttributes getAttributes() throws JCoException;

	void ping() throws JCoException;
}
