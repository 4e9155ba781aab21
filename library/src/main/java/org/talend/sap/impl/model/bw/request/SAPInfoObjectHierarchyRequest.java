/*
 * Collects field names for reading the hierarchy of one InfoObject and hands itself to the BW
 * service in readable(), which needs at least one field. After a successful read, reset() swaps in
 * a new empty field list while the name stays.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.bw.request.ISAPInfoObjectHierarchyRequest;

public class SAPInfoObjectHierarchyRequest implements ISAPInfoObjectHierarchyRequest {
	private final SAPBWService bwService;
	private List<String> fieldNames;
	private final String name;

	public SAPInfoObjectHierarchyRequest(SAPBWService pBWService, String pName) {
		this.bwService = pBWService;
		this.name = pName;
		// Creates the field list that addField appends to.
		reset();
	}

	public ISAPInfoObjectHierarchyRequest addField(String fieldName) {
		this.fieldNames.add(fieldName);
		return this;
	}

	public ISAPBWTableDataReadable readable() throws SAPException {
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}

		ISAPBWTableDataReadable bwData = this.bwService.getInfoObjectHierarchyReadable(this);
		// Skipped if the service throws, leaving the fields in place for a retry.
		reset();
		return bwData;
	}

	protected void reset() {
		if (this.fieldNames != null) {
			this.fieldNames.clear();
			this.fieldNames = null;
		}
		this.fieldNames = new LinkedList<>();
	}

	public List<String> getFieldNames() {
		return this.fieldNames;
	}

	public String getName() {
		return this.name;
	}
}
