package org.talend.sap.model.bapi;

import java.io.InputStream;

import org.talend.sap.model.bapi.parameter.ISAPParameterMetadataList;

/**
 * The parameters of a BAPI, as lists and as the XSDs of the XML that its template takes and
 * returns.
 */
public interface ISAPBapiMetadata extends ISAPBapi {

	/**
	 * Returns the import, changing and table parameters
	 * 
	 * @return the input parameter list
	 */
	ISAPParameterMetadataList getInputMetadata();

	/**
	 * Returns the XSD of the XML given to {@link ISAPBapiTemplate#setXml(org.dom4j.Document)}
	 * 
	 * @return the input XSD
	 */
	InputStream getInputMetadataAsXsd();

	/**
	 * Returns the export, changing and table parameters
	 * 
	 * @return the output parameter list
	 */
	ISAPParameterMetadataList getOutputMetadata();

	/**
	 * Returns the XSD of the XML returned by {@link ISAPBapiTemplate#execute()}
	 * 
	 * @return the output XSD
	 */
	InputStream getOutputMetadataAsXsd();
}
