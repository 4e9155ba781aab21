// Stand-in for SAP JCo: listener for changed server configurations (handed to providers, never called here).
package com.sap.conn.jco.ext;

/**
 * Told about changed servers; nothing here tells it anything.
 */
public interface ServerDataEventListener {
}
