package org.talend.sap;

/**
 * The SAP server function interface.
 * <p>
 * A server function handles the calls of one function module on an SAP server.
 */
public interface ISAPServerFunction {

	/**
	 * Gets the name of the function module handled.
	 *
	 * @return The function module name.
	 */
	public String getName();

	/**
	 * Is called when the server of this function stops.
	 */
	public void onStop();

}
