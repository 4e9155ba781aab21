package org.talend.sap.service;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDoc;

/**
 * The service sending IDocs to the SAP server.
 * 
 */
public interface ISAPIDocService {

	/**
	 * Sends one IDoc.
	 * 
	 * @param idoc the IDoc
	 * @throws SAPException when sending fails
	 */
	void send(ISAPIDoc idoc) throws SAPException;

	/**
	 * Sends IDocs together in one call.
	 * 
	 * @param idocList the IDocs
	 * @throws SAPException when sending fails
	 */
	void send(List<ISAPIDoc> idocList) throws SAPException;

}
