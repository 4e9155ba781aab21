package org.talend.sap.model.bapi;

import org.dom4j.Document;
import org.talend.sap.exception.SAPException;

/**
 * A BAPI call: the input is set as XML, the call executed and its result returned as XML.
 */
public interface ISAPBapiTemplate {

	/**
	 * Executes the BAPI with the input set before
	 * 
	 * @return the changing, export and table parameters as XML
	 * @throws SAPException when the call fails
	 */
	Document execute() throws SAPException;

	/**
	 * Returns the name of the BAPI
	 * 
	 * @return the BAPI name
	 */
	String getName();

	/**
	 * Sets the input of the call from XML, as described by the input XSD of the BAPI
	 * 
	 * @param document the input XML
	 * @throws SAPException when the XML does not fit the parameters of the BAPI
	 */
	void setXml(Document document) throws SAPException;
}
