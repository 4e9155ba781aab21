package org.talend.sap.model.bw.request;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;

/**
 * Request reading the hierarchies of an InfoObject.
 */
public interface ISAPInfoObjectHierarchyRequest {

	ISAPInfoObjectHierarchyRequest addField(String fieldName);

	ISAPBWTableDataReadable readable() throws SAPException;
}
