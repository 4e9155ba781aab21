package org.talend.sap.impl.model.bw.request;

import java.util.LinkedList;
import java.util.List;

import org.talend.sap.impl.FTPProperties;
import org.talend.sap.model.bw.ISAPFilterOption;

/**
 * Base of the requests reading a BW InfoProvider (DSO or InfoCube). It holds the filter options
 * and, for batch reads, the FTP settings and timeouts.
 */
public abstract class AbstractInfoProviderRequest extends FTPProperties {

	/** the filter options sent as ranges */
	private final List<ISAPFilterOption> filterOptions = new LinkedList<>();
	/** the time to wait for the start of a batch read, null for the default */
	private Long startTimeoutInMs;
	/** the time to wait for each batch file, null for the default */
	private Long waitTimeoutInMs;

	protected void addFilterOption(ISAPFilterOption filterOption) {
		this.filterOptions.add(filterOption);
	}

	public abstract int getFetchSize();

	public List<ISAPFilterOption> getFilterOptions() {
		return this.filterOptions;
	}

	public abstract int getMaxRows();

	public abstract String getName();

	public Long getStartTimeoutInMs() {
		return this.startTimeoutInMs;
	}

	public Long getWaitTimeoutInMs() {
		return this.waitTimeoutInMs;
	}

	public void setStartTimeoutInMs(Long startTimeoutInMs) {
		this.startTimeoutInMs = startTimeoutInMs;
	}

	public void setWaitTimeoutInMs(Long waitTimeoutInMs) {
		this.waitTimeoutInMs = waitTimeoutInMs;
	}
}
