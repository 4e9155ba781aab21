package org.talend.sap.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bapi.ISAPBapiTemplate;

/**
 * The service library to call BAPIs through XML templates.
 * 
 */
public interface ISAPBapiService {

	/**
	 * Creates the call template of the given BAPI
	 * 
	 * @param bapiName the name of the BAPI
	 * @return the template to fill with XML and execute
	 * @throws SAPException when the BAPI is unknown or cannot be looked up
	 */
	ISAPBapiTemplate getBapiTemplate(String bapiName) throws SAPException;
}
