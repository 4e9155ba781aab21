/*
 * Marker type for an SAP server function that receives streams; it adds no members.
 */
package org.talend.sap.stream;

import org.talend.sap.ISAPServerFunction;

public interface ISAPStreamReceiver extends ISAPServerFunction {

}
