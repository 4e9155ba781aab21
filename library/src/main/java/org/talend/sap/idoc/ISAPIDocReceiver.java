package org.talend.sap.idoc;

import org.talend.sap.ISAPServer;

/**
 * The SAP IDoc receiver interface.
 */
public interface ISAPIDocReceiver extends ISAPServer {
	
	/**
	 * Tests if this receiver is transactional.
	 *
	 * @return {@code true} if this receiver is transactional.
	 */
	public boolean isTransactional();
	
	/**
	 * Waits for and receives a new IDoc package.
	 * 
	 * @param timeout Timeout (in ms) for waiting for an IDoc package.
	 * @return The next IDoc package.
	 */
	public ISAPIDocPackage receive(long timeout);
	
}
