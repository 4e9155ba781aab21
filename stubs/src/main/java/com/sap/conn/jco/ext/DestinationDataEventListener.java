// Stand-in for SAP JCo: listener for changed destinations (handed to providers, never called here).
package com.sap.conn.jco.ext;

/**
 * Told about changed destinations; nothing here tells it anything.
 */
public interface DestinationDataEventListener {
}
