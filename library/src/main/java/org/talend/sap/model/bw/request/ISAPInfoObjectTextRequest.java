package org.talend.sap.model.bw.request;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;

/**
 * Request reading or writing the texts of an InfoObject.
 */
public interface ISAPInfoObjectTextRequest {

	ISAPInfoObjectTextRequest addField(String fieldName);

	/**
	 * When enabled, SAP returns its messages as protocol of the written data.
	 */
	ISAPInfoObjectTextRequest protocolWork(boolean protocolWork);

	ISAPBWTableDataReadable readable() throws SAPException;

	ISAPBWTableDataWritable writable() throws SAPException;
}
