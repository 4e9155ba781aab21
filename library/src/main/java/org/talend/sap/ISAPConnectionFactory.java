package org.talend.sap;

import java.util.Properties;

import org.talend.sap.exception.SAPException;

/**
 * The SAP connection factory interface.
 */
public interface ISAPConnectionFactory {
    
	/**
	 * Creates a new connection for the named destination.
	 * 
	 * @param destinationName The destination name.
	 * @return A connection instance.
	 * @throws SAPException if creation fails.
	 */
	public ISAPConnection createConnection(String destinationName) throws SAPException;
	
	/**
	 * Creates a new connection from the specified properties.
	 * 
	 * @param props The properties for a specific connection.
	 * @return A connection instance.
	 * @throws SAPException if creation fails.
	 */
	public ISAPConnection createConnection(Properties props) throws SAPException;
	
	/**
	 * Creates a new connection which might be pooled.
	 * 
	 * @param props The properties for a specific connection.
	 * @param pooled True if a pooled connection is requested.
	 * @return A connection instance.
	 * @throws SAPException if creation fails.
	 */
	public ISAPConnection createConnection(Properties props, boolean pooled) throws SAPException;	
	
	/**
	 * Sets middleware properties.
	 *
	 * @param props A properties container containing key-value pairs.
	 */
	public void setMiddleWareProperties(Properties props);
	
	/**
	 * Sets the trace level and file.
	 * 
	 * @param level The trace level.
	 * @param file The trace file.
	 */
	public void setTrace(int level, String file);
	
}
