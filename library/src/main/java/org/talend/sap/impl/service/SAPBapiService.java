/*
 * Creates BAPI templates by checking the name and combining the connection's destination and
 * repository with the function that getFunction loads.
 */
package org.talend.sap.impl.service;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPConnection;
import org.talend.sap.impl.model.bapi.SAPBapiTemplate;
import org.talend.sap.model.bapi.ISAPBapiTemplate;
import org.talend.sap.service.ISAPBapiService;

public class SAPBapiService extends AbstractSAPService implements ISAPBapiService {

	/**
	 * Creates a new service instance with given connection.
	 * 
	 * @param connection	the connection
	 */
	public SAPBapiService(SAPConnection connection) {
		super(connection);
	}

	@Override
	public ISAPBapiTemplate getBapiTemplate(String bapiName) throws SAPException {

		if (bapiName == null) {
			throw new IllegalArgumentException("The given BAPI name is null.");
		}
		
		if (bapiName.isEmpty()) {
			throw new IllegalArgumentException("The given BAPI name is empty.");
		}
		
		// The template gets the connection's destination and repository along with the function
		// loaded by name.
		return new SAPBapiTemplate(connection.getDestination(), connection.getRepository(), getFunction(bapiName));
	}
}
