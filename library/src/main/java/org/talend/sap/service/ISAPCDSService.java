package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.cds.ISAPCDSView;
import org.talend.sap.model.cds.ISAPCDSViewMetadata;
import org.talend.sap.model.cds.ISAPCDSViewRequest;

/**
 * Searches CDS views, reads their metadata and reads their data.
 */
public interface ISAPCDSService {

	/**
	 * @param viewName the view to read
	 * @return a request on the view
	 */
	ISAPCDSViewRequest createViewRequest(String viewName);

	/**
	 * @param viewName the view to describe
	 * @return its fields and parameters
	 * @throws SAPException when the SAP call fails
	 */
	ISAPCDSViewMetadata getViewMetadata(String viewName) throws SAPException;

	/**
	 * @param conditionOnName a pattern on the view name, or null for all
	 * @param conditionOnDescription a description with a leading and/or trailing '*', or null for all
	 * @param withParametersOnly true to list only views that take parameters
	 * @return the matching views
	 * @throws SAPException when the SAP call fails
	 */
	List<ISAPCDSView> searchViews(String conditionOnName, String conditionOnDescription, boolean withParametersOnly)
			throws SAPException;
}
