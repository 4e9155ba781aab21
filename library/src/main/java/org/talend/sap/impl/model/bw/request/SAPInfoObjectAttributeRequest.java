/*
 * Collects field names and two flags for reading or writing the attributes of one InfoObject, then
 * passes itself to the BW service. The service reads them through getName, getFieldNames and the
 * two isXxxEnabled getters. Both readable() and writable() require at least one field. Both call
 * reset() after the service returns, so the flags go back to false and the field list starts empty
 * for the next request.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.bw.request.ISAPInfoObjectAttributeRequest;

public class SAPInfoObjectAttributeRequest implements ISAPInfoObjectAttributeRequest {
	private final String name;
	private List<String> fieldNames;
	private boolean protocolWork;
	private boolean updateAllAttributes;
	private final SAPBWService service;

	public SAPInfoObjectAttributeRequest(SAPBWService bwService, String pName) {
		this.service = bwService;
		this.name = pName;
		// Sets both flags to false and creates the field list before any addField call.
		this.reset();
	}

	@Override
	public ISAPInfoObjectAttributeRequest addField(String pFieldName) {
		this.fieldNames.add(pFieldName);
		return this;
	}

	@Override
	public ISAPInfoObjectAttributeRequest protocolWork(boolean pProtocolWork) {
		this.protocolWork = pProtocolWork;
		return this;
	}

	@Override
	public ISAPInfoObjectAttributeRequest updateAllAttributes(boolean pUpdateAllAttributes) {
		this.updateAllAttributes = pUpdateAllAttributes;
		return this;
	}

	@Override
	public ISAPBWTableDataReadable readable() throws SAPException {
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}

		ISAPBWTableDataReadable bwData = this.service.getInfoObjectAttributesReadable(this);
		reset();
		return bwData;
	}

	@Override
	public ISAPBWTableDataWritable writable() throws SAPException {
		// Same check as readable: writing with no fields fails with IllegalArgumentException
		// before the service is called.
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}

		ISAPBWTableDataWritable bwData = this.service.getInfoObjectAttributesWritable(this);

		// Reached only on success; on SAPException the fields and flags stay set.
		reset();
		return bwData;
	}

	protected void reset() {
		this.protocolWork = false;
		this.updateAllAttributes = false;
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

	public boolean isProtocolWorkEnabled() {
		return this.protocolWork;
	}

	public boolean isUpdateAllAttributesEnabled() {
		return this.updateAllAttributes;
	}
}
