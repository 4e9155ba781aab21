/*
 * Chains description, name and type conditions for an InfoCube search, then passes the whole
 * builder to metadataService.list in query() and returns its list. Each query() then clears the
 * conditions, so every search must set them again.
 */
package org.talend.sap.impl.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.bw.ISAPInfoCube;
import org.talend.sap.model.bw.query.ISAPInfoCubeQuery;

/**
 * Fluent query builder of InfoCubes passed to the metadata service. Every query() clears the
 * conditions.
 */
public class SAPInfoCubeQuery implements ISAPInfoCubeQuery {
	private String conditionOnDescription = "";
	private String conditionOnName = "";
	/**
	 * Null until type() is called, and null again after every query().
	 */
	private SAPInfoCubeType type = null;
	private SAPBWMetadataService metadataService = null;

	public SAPInfoCubeQuery(final SAPBWMetadataService pMetadataService) {
		this.metadataService = pMetadataService;
	}

	@Override
	public ISAPInfoCubeQuery description(String pCondition) {
		// Any value, null included, overwrites the previous condition; the builder itself is
		// returned for chaining.
		this.conditionOnDescription = pCondition;
		return this;
	}

	@Override
	public ISAPInfoCubeQuery name(String pCondition) {
		this.conditionOnName = pCondition;
		return this;
	}

	@Override
	public ISAPInfoCubeQuery type(SAPInfoCubeType pType) {
		this.type = pType;
		return this;
	}

	@Override
	public List<ISAPInfoCube> query() throws SAPException {
		// The listing runs first, with the conditions still in place; if it throws, the reset
		// below never happens.
		List<ISAPInfoCube> cObjects = this.metadataService.list(this);
		// Both strings begin as "" but come back as null after this, so getters on a reused
		// builder show null for conditions not set again.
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

	public SAPInfoCubeType getType() {
		return this.type;
	}
}
