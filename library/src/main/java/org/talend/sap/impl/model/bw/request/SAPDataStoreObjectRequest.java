/*
 * Gathers the settings for one data store object through fluent calls: field names, filter
 * options, fetch size, row limit, write mode, delete-all flag and FTP details. It then passes
 * itself to the BW service for reading, batch reading, writing or deleting. Each terminal call
 * (readable, readableBatch, writable, delete) hands this object to the service, which reads the
 * settings through the getters, then calls reset() so the next use starts from defaults. Filter
 * options and FTP details live in the inherited AbstractInfoProviderRequest. reset() clears the
 * filters but never touches the FTP details.
 */
package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.model.bw.SAPFilterOption;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.FTP_MODE;
import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.bw.ISAPFilterOption;
import org.talend.sap.model.bw.request.ISAPDataStoreObjectRequest;
import org.talend.sap.model.table.ISAPBatchData;

public class SAPDataStoreObjectRequest extends AbstractInfoProviderRequest implements ISAPDataStoreObjectRequest {
	private final SAPBWService bwService;
	private boolean deleteAll;
	private int fetchSize;
	private List<String> fieldNames;
	private int maxRows;
	/**
	 * Char code taken from SAPBWUtil for insert, update or upsert; it is set back to the insert
	 * value on each reset.
	 */
	private char modeType;
	private final String name;

	public SAPDataStoreObjectRequest(SAPBWService pBWService, String pName) {
		this.bwService = pBWService;
		this.name = pName;
		// Sets the defaults: fetch size 10000, max rows 0, insert mode and no delete-all. It also
		// creates the empty field list that addField needs.
		reset();
	}

	@Override
	public ISAPDataStoreObjectRequest addField(String fieldName) {
		this.fieldNames.add(fieldName);
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest addFilter(String fieldName, SAPSign sign, SAPComparisonOperator operator,
			String low, String high) {
		// Wraps the five parts in a SAPFilterOption and goes through the single-filter overload,
		// so both forms add the filter the same way.
		return addFilter(new SAPFilterOption(fieldName, sign, operator, low, high));
	}

	@Override
	public ISAPDataStoreObjectRequest addFilter(ISAPFilterOption filter) {
		addFilterOption(filter);
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest all() {
		this.deleteAll = true;
		return this;
	}

	@Override
	public int delete() throws SAPException {
		// Unlike the read and write calls, delete checks for no field names; the service gets the
		// filters and deleteAll flag as they stand. reset() follows only on a normal return.
		int deletedRows = this.bwService.deleteDataStoreObjectRecords(this);
		reset();
		return deletedRows;
	}

	@Override
	public ISAPDataStoreObjectRequest fetchSize(int pFetchSize) {
		this.fetchSize = pFetchSize;
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest ftp(FTP_MODE mode, String host, int port, String user, String password) {
		setHost(host);
		setPort(port);
		setUsername(user);
		setPassword(password);
		setFtpMode(mode);
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest maxRows(int pMaxRows) {
		this.maxRows = pMaxRows;
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest modeInsert() {
		this.modeType = SAPBWUtil.getDataStoreObjectInsertModeValue();
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest modeUpdate() {
		this.modeType = SAPBWUtil.getDataStoreObjectUpdateModeValue();
		return this;
	}

	@Override
	public ISAPDataStoreObjectRequest modeUpsert() {
		this.modeType = SAPBWUtil.getDataStoreObjectUpsertModeValue();
		return this;
	}

	@Override
	public ISAPBWTableDataReadable readable() throws SAPException {
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}

		ISAPBWTableDataReadable bwData = this.bwService.getDataStoreObjectReadable(this);
		this.reset();
		return bwData;
	}

	@Override
	public ISAPBatchData readableBatch(String path, String filename) throws Exception {
		// Passes a null remote path, so the path given to SAP is used.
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
		// The service reads the fields, filters and FTP details from this object, so reset must
		// come after this call.
		ISAPBatchData batchData = this.bwService.batch(this, path, filename, remotePath);
		this.reset();
		return batchData;
	}

	@Override
	public ISAPBWTableDataWritable writable() throws SAPException {
		if (this.fieldNames.isEmpty()) {
			throw new IllegalArgumentException("No field names specified!");
		}
		ISAPBWTableDataWritable bwData = this.bwService.getDataStoreObjectWritable(this);
		this.reset();
		return bwData;
	}

	protected void reset() {
		this.deleteAll = false;
		// Default fetch size. maxRows 0 is stored as is, and its meaning is left to the service.
		this.fetchSize = 10000;
		this.maxRows = 0;
		this.modeType = SAPBWUtil.getDataStoreObjectInsertModeValue();
		// reset also runs from the constructor, so this line needs the inherited filter list to
		// exist before the subclass constructor body runs.
		getFilterOptions().clear();
		if (this.fieldNames != null) {
			this.fieldNames.clear();
			this.fieldNames = null;
		}
		this.fieldNames = new LinkedList<>();
	}

	public boolean getDeleteAll() {
		return this.deleteAll;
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

	public char getModeType() {
		return this.modeType;
	}

	public String getName() {
		return this.name;
	}
}
