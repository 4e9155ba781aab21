package org.talend.sap.model.bw.request;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;

/**
 * Request reading or writing the attributes (master data) of an InfoObject.
 */
public interface ISAPInfoObjectAttributeRequest {

	ISAPInfoObjectAttributeRequest addField(String fieldName);

	/**
	 * When enabled, SAP returns its messages as protocol of the written data.
	 */
	ISAPInfoObjectAttributeRequest protocolWork(boolean protocolWork);

	ISAPInfoObjectAttributeRequest updateAllAttributes(boolean updateAllAttributes);

	ISAPBWTableDataReadable readable() throws SAPException;

	ISAPBWTableDataWritable writable() throws SAPException;
}
