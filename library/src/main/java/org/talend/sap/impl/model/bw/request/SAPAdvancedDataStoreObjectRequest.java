/*
 * Builds a read of one advanced DataStore object, whose name is fixed at construction. addField
 * calls append field names in call order, and readable() passes this request to
 * SAPBWService.getAdvancedDataStoreObjectReadable and returns the data access it yields.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.bw.request.ISAPAdvancedDataStoreObjectRequest;

/**
 * Builder for reading the active data of one advanced data store object. readable() resets the
 * field list once the service returns.
 */
public class SAPAdvancedDataStoreObjectRequest implements ISAPAdvancedDataStoreObjectRequest {
	private final SAPBWService bwService;
	private List<String> fieldNames;
	private final String name;

	public SAPAdvancedDataStoreObjectRequest(SAPBWService pBWService, String pName) {
		this.bwService = pBWService;
		this.name = pName;
		this.fieldNames = new LinkedList<>();
	}

	@Override
	public ISAPAdvancedDataStoreObjectRequest addField(String fieldName) {
		// Names are appended as given, duplicates included.
		this.fieldNames.add(fieldName);
		return this;
	}

	@Override
	public IGenericDataAccess readable() {
		// At least one field is required; calling readable() with no addField calls throws before
		// the service is reached.
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}
		IGenericDataAccess data = this.bwService.getAdvancedDataStoreObjectReadable(this);
		// A fresh list replaces the old one only after the service returns, so the next readable()
		// needs new addField calls; if the service throws, the fields stay.
		this.fieldNames = new LinkedList<>();
		return data;
	}

	public List<String> getFieldNames() {
		return this.fieldNames;
	}

	public String getName() {
		return this.name;
	}
}
