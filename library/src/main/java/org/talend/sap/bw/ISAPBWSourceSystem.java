package org.talend.sap.bw;

import org.talend.sap.ISAPServer;

/**
 * The SAP BW source system interface.
 * <p>
 * The source system receives data requests from BW systems.
 */
public interface ISAPBWSourceSystem extends ISAPServer {
	
	/**
	 * Waits for and receives a new BW data request.
	 *
	 * @param timeout Timeout (in ms) for waiting for a data request.
	 * @return Next data request.
	 */
	public ISAPBWDataRequest receive(long timeout);
	
}
