// Stand-in for SAP JCo: stateful sessions (calls of one thread on one destination share an SAP session).
package com.sap.conn.jco;

import sapsim.SAPSystem;

/**
 * Between {@link #begin(JCoDestination)} and {@link #end(JCoDestination)} the calls of the current thread on the
 * destination run in one session of the SAP system.
 */
public final class JCoContext {

	private JCoContext() {
	}

	public static void begin(final JCoDestination destination) {
		SAPSystem.beginSession(destination.getDestinationName());
	}

	public static void end(final JCoDestination destination) throws JCoException {
		SAPSystem.endSession(destination.getDestinationName());
	}

	public static boolean isStateful(final JCoDestination destination) {
		return SAPSystem.isSessionActive(destination.getDestinationName());
	}
}
