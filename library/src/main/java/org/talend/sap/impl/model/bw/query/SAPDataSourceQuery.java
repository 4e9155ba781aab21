/*
 * Collects name, description, source system and type conditions through chained setter calls, then
 * hands itself to metadataService.list and returns that result. After each query() every condition
 * is reset, so a reused builder needs its conditions set again before the next call.
 */
package org.talend.sap.impl.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.bw.ISAPDataSource;
import org.talend.sap.model.bw.query.ISAPDataSourceQuery;

/**
 * Fluent query builder of DataSources passed to the metadata service. Every query() clears the
 * conditions.
 */
public class SAPDataSourceQuery implements ISAPDataSourceQuery {
	private String conditionOnDescription = "";
	private String conditionOnName = "";
	private String conditionOnSourceSystem = "";
	/**
	 * Starts as null, the same value query() restores after each call.
	 */
	private SAPDataSourceType conditionOnType = null;
	private SAPBWMetadataService metadataService = null;

	/**
	 * The service is stored as given; query() is the only method that calls it.
	 */
	public SAPDataSourceQuery(final SAPBWMetadataService pMetadataService) {
		this.metadataService = pMetadataService;
	}

	@Override
	public ISAPDataSourceQuery description(String pCondition) {
		// The condition is stored as given, null included, and the same builder is returned for
		// chaining.
		this.conditionOnDescription = pCondition;
		return this;
	}

	@Override
	public ISAPDataSourceQuery name(String pCondition) {
		this.conditionOnName = pCondition;
		return this;
	}

	@Override
	public ISAPDataSourceQuery sourceSystem(String pCondition) {
		this.conditionOnSourceSystem = pCondition;
		return this;
	}

	@Override
	public ISAPDataSourceQuery type(SAPDataSourceType pType) {
		this.conditionOnType = pType;
		return this;
	}

	@Override
	public List<ISAPDataSource> query() throws SAPException {
		// The service runs before the reset, so it sees the conditions set since the last query;
		// if list throws, the reset is skipped and the conditions stay.
		List<ISAPDataSource> cObjects = this.metadataService.list(this);
		// The string conditions start as empty strings but are reset to null here, so on a reused
		// builder their getters return null rather than "" when not set again.
		this.conditionOnDescription = null;
		this.conditionOnName = null;
		this.conditionOnSourceSystem = null;
		this.conditionOnType = null;
		return cObjects;
	}

	public String getConditionOnDescription() {
		return this.conditionOnDescription;
	}

	public String getConditionOnName() {
		return this.conditionOnName;
	}

	public String getConditionOnSourceSystem() {
		return this.conditionOnSourceSystem;
	}

	public SAPDataSourceType getConditionOnType() {
		return this.conditionOnType;
	}
}
