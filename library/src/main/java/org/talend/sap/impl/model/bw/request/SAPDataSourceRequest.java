/*
 * Builds a request for writing to a data source from a data request, a selection timestamp and a
 * list of field names gathered through fluent calls. writable() checks them and passes this object
 * to the BW service, which reads them back through the getters. After a successful call the
 * timestamp and field list are reset, so each writable() needs them set again. The data request is
 * final and carries over.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.talend.sap.bw.ISAPBWDataRequest;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.bw.request.ISAPDataSourceRequest;

public class SAPDataSourceRequest implements ISAPDataSourceRequest {
	private final SAPBWService bwService;
	private final ISAPBWDataRequest dataRequest;
	private Date dataSelection;
	private List<String> fieldNames;

	public SAPDataSourceRequest(SAPBWService pBWService, ISAPBWDataRequest pDataRequest) {
		this.bwService = pBWService;
		this.dataRequest = pDataRequest;
		// Creates the empty field list that addField appends to; without it addField would throw a
		// NullPointerException.
		this.reset();
	}

	@Override
	public ISAPDataSourceRequest addField(String fieldName) {
		this.fieldNames.add(fieldName);
		return this;
	}

	@Override
	public ISAPDataSourceRequest dataSelection(Date requestTS) {
		this.dataSelection = requestTS;
		return this;
	}

	@Override
	public ISAPBWTableDataWritable writable() throws SAPException {
		// The checks run in this order, so when several values are missing the message names the
		// first: data request, then selection, then fields.
		if (this.dataRequest == null) {
			throw new IllegalArgumentException("No data request set!");
		}
		if (this.dataSelection == null) {
			throw new IllegalArgumentException("No data selection set!");
		}
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}
		ISAPBWTableDataWritable tableData = this.bwService.getDataSourceWritable(this);
		// Reached only if the service call returns normally; on an exception the gathered fields
		// and selection stay set for a retry.
		this.reset();
		return tableData;
	}

	protected void reset() {
		this.dataSelection = null;
		if (this.fieldNames != null) {
			this.fieldNames.clear();
			this.fieldNames = null;
		}
		// A new list replaces the cleared one, so a list obtained earlier through getFieldNames is
		// left empty and later additions go to the new list.
		this.fieldNames = new LinkedList<>();
	}

	public ISAPBWDataRequest getDataRequest() {
		return this.dataRequest;
	}

	public Date getDataSelection() {
		return this.dataSelection;
	}

	public List<String> getFieldNames() {
		return this.fieldNames;
	}
}
