package org.talend.sap.model.bw.request;

import java.util.Date;

import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;

/**
 * Request answering a BW data request by sending DataSource data packages.
 */
public interface ISAPDataSourceRequest {

	ISAPDataSourceRequest addField(String fieldName);

	/**
	 * Sets the selection date and time sent with the data.
	 */
	ISAPDataSourceRequest dataSelection(Date requestTS);

	ISAPBWTableDataWritable writable() throws SAPException;
}
