/*
 * Describes one BAPI: its parameter metadata is read live from the JCo list metadata, and its
 * input and output XSDs are held as strings. Each metadata getter builds a new
 * SAPParameterMetadataList over the same repository and list, with the boolean choosing the input
 * or output direction. The XSD strings come only from the setters, so they must be called before
 * the matching stream getter.
 */
package org.talend.sap.impl.model.bapi;

import com.sap.conn.jco.JCoListMetaData;
import com.sap.conn.jco.JCoRepository;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.talend.sap.impl.model.bapi.parameter.SAPParameterMetadataList;
import org.talend.sap.model.bapi.ISAPBapiMetadata;
import org.talend.sap.model.bapi.parameter.ISAPParameterMetadataList;

public class SAPBapiMetadata extends SAPBapi implements ISAPBapiMetadata {
	
	private final JCoRepository repository;
	private final JCoListMetaData listMetaData;
	
	private String inputXsd;
	private String outputXsd;

	public SAPBapiMetadata(JCoRepository repository, JCoListMetaData listMetaData) {
		this.repository = repository;
		this.listMetaData = listMetaData;
	}

	@Override
	public ISAPParameterMetadataList getInputMetadata() {
		return new SAPParameterMetadataList(repository, listMetaData, true);
	}

	@Override
	public InputStream getInputMetadataAsXsd() {
		// The string is encoded with the platform default charset, and each call returns a new
		// stream positioned at the start.
		return new ByteArrayInputStream(inputXsd.getBytes());
	}

	@Override
	public ISAPParameterMetadataList getOutputMetadata() {
		return new SAPParameterMetadataList(repository, listMetaData, false);
	}

	@Override
	public InputStream getOutputMetadataAsXsd() {
		return new ByteArrayInputStream(outputXsd.getBytes());
	}
	
	public void setInputXsd(String inputXsd) {
		this.inputXsd = inputXsd;
	}
	
	public void setOutputXsd(String outputXsd) {
		this.outputXsd = outputXsd;
	}
	
}
