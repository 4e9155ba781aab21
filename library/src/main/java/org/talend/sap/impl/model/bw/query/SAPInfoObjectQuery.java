/*
 * Chains description, name and type conditions for an InfoObject search; query() hands the builder
 * to metadataService.list and returns the resulting list. Once the list is back, every condition
 * is cleared, so a second search starts without the earlier conditions.
 */
package org.talend.sap.impl.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.bw.ISAPInfoObject;
import org.talend.sap.model.bw.query.ISAPInfoObjectQuery;

/**
 * Fluent query builder of InfoObjects passed to the metadata service. Every query() clears the
 * conditions.
 */
public class SAPInfoObjectQuery implements ISAPInfoObjectQuery {
	private String conditionOnDescription = "";
	private String conditionOnName = "";
	/**
	 * Null at first and after each query() call.
	 */
	private SAPInfoObjectType type = null;
	private SAPBWMetadataService metadataService = null;

	public SAPInfoObjectQuery(final SAPBWMetadataService pMetadataService) {
		this.metadataService = pMetadataService;
	}

	@Override
	public ISAPInfoObjectQuery description(String pCondition) {
		// Stores the condition as given, null included, and returns this builder for chaining.
		this.conditionOnDescription = pCondition;
		return this;
	}

	@Override
	public ISAPInfoObjectQuery name(String pCondition) {
		this.conditionOnName = pCondition;
		return this;
	}

	@Override
	public ISAPInfoObjectQuery type(SAPInfoObjectType pType) {
		this.type = pType;
		return this;
	}

	@Override
	public List<ISAPInfoObject> query() throws SAPException {
		// The conditions are read during this call, so they must be cleared only afterwards; a
		// thrown SAPException leaves them set.
		List<ISAPInfoObject> cObjects = this.metadataService.list(this);
		// The two string conditions start as "" but are set to null here, so on a reused builder
		// their getters return null for conditions not set again.
		this.conditionOnDescription = null;
		this.conditionOnName = null;
		this.type = null;
		return cObjects;
	}

	public String getConditionOnDescription() {
		return this.conditionOnDescription;
	}

	public String getConditionOnName() {
		return this.conditionOnName;
	}

	public SAPInfoObjectType getType() {
		return this.type;
	}
}
