/*
 * Gathers field names, filter options, fetch size, row limit and FTP details for reading one
 * InfoCube, then hands itself to the BW service through readable() or readableBatch(). After the
 * service returns, reset() restores the defaults: fetch size 10000, max rows 0, no filters and an
 * empty field list. Each read must therefore be configured anew, while the name and the FTP
 * details are kept. The fluent methods return SAPInfoCubeRequest itself, so callers keep access to
 * the concrete getters.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.model.bw.SAPFilterOption;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.bw.ISAPFilterOption;
import org.talend.sap.model.bw.request.ISAPInfoCubeRequest;
import org.talend.sap.model.table.ISAPBatchData;

public class SAPInfoCubeRequest extends AbstractInfoProviderRequest implements ISAPInfoCubeRequest {
	private final SAPBWService bwService;
	private int fetchSize;
	private List<String> fieldNames;
	private int maxRows;
	private final String name;

	public SAPInfoCubeRequest(SAPBWService pBWService, String pName) {
		this.bwService = pBWService;
		this.name = pName;
		// Builds the initial empty field list; addField would throw without it.
		reset();
	}

	@Override
	public SAPInfoCubeRequest addField(String fieldName) {
		this.fieldNames.add(fieldName);
		return this;
	}

	@Override
	public SAPInfoCubeRequest addFilter(String fieldName, SAPSign sign, SAPComparisonOperator operator, String low,
			String high) {
		// Delegates to the single-filter overload, so both forms go through addFilterOption.
		return addFilter(new SAPFilterOption(fieldName, sign, operator, low, high));
	}

	@Override
	public SAPInfoCubeRequest addFilter(ISAPFilterOption filter) {
		addFilterOption(filter);
		return this;
	}

	@Override
	public SAPInfoCubeRequest fetchSize(int pFetchSize) {
		this.fetchSize = pFetchSize;
		return this;
	}

	@Override
	public SAPInfoCubeRequest ftp(FTP_MODE mode, String host, int port, String user, String password) {
		setHost(host);
		setPort(port);
		setUsername(user);
		setPassword(password);
		setFtpMode(mode);
		return this;
	}

	@Override
	public SAPInfoCubeRequest maxRows(int pMaxRows) {
		this.maxRows = pMaxRows;
		return this;
	}

	@Override
	public ISAPBWTableDataReadable readable() throws SAPException {
		// At least one field is required; an empty list fails here before the service is called.
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}

		ISAPBWTableDataReadable bwData = this.bwService.getInfoCubeReadable(this);
		this.reset();
		return bwData;
	}

	@Override
	public ISAPBatchData readableBatch(String path, String filename) throws Exception {
		// A null remote path makes the service use the path given to SAP, as the three-argument
		// form documents.
		return readableBatch(path, filename, null);
	}

	/**
	 * The third argument is the remote path the files are read from; without it the path given to
	 * SAP is used.
	 */
	@Override
	public ISAPBatchData readableBatch(String path, String filename, String remotePath) throws Exception {
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}
		ISAPBatchData batchData = this.bwService.batch(this, path, filename, remotePath);
		// Reset comes after batch because the service reads the fields and filters from this
		// object.
		this.reset();
		return batchData;
	}

	protected void reset() {
		this.fetchSize = 10000;
		this.maxRows = 0;
		getFilterOptions().clear();
		if (this.fieldNames != null) {
			this.fieldNames.clear();
			// The old list is emptied before it is replaced, so a reference obtained earlier
			// through getFieldNames is left empty as well.
			this.fieldNames = null;
		}
		this.fieldNames = new LinkedList<>();
	}

	public int getFetchSize() {
		return this.fetchSize;
	}

	public List<String> getFieldNames() {
		return this.fieldNames;
	}

	public int getMaxRows() {
		return this.maxRows;
	}

	public String getName() {
		return this.name;
	}
}
