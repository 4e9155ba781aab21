// Stand-in for SAP JCo: attributes of a connection to an SAP system.
package com.sap.conn.jco;

/**
 * What the partner of a connection tells about itself and the logon.
 */
public interface JCoAttributes {

	String getPartnerHost();

	String getPartnerRelease();
}
