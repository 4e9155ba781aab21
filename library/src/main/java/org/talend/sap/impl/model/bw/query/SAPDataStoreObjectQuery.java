/*
 * Collects name and description conditions for listing data store objects, then hands itself to
 * the metadata service, which reads the conditions and the advanced flag back through the getters.
 * The fluent name and description calls only store their argument. query() runs the listing and
 * afterwards sets both conditions to null. A later query without new conditions therefore passes
 * null rather than the initial empty strings.
 */
package org.talend.sap.impl.model.bw.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPBWMetadataService;
import org.talend.sap.model.bw.ISAPDataStoreObject;
import org.talend.sap.model.bw.query.ISAPDataStoreObjectQuery;

public class SAPDataStoreObjectQuery implements ISAPDataStoreObjectQuery {
	/**
	 * Starts as the empty string; after the first successful query() it is null.
	 */
	private String conditionOnDescription = "";
	private String conditionOnName = "";
	private SAPBWMetadataService metadataService = null;
	/** whether advanced DSOs (ADSO) are listed */
	private final boolean advanced;

	public SAPDataStoreObjectQuery(final SAPBWMetadataService pMetadataService) {
		this(pMetadataService, false);
	}

	public SAPDataStoreObjectQuery(final SAPBWMetadataService pMetadataService, final boolean pAdvanced) {
		this.metadataService = pMetadataService;
		this.advanced = pAdvanced;
	}

	@Override
	public ISAPDataStoreObjectQuery description(String pCondition) {
		this.setConditionOnDescription(pCondition);
		return this;
	}

	@Override
	public ISAPDataStoreObjectQuery name(String pCondition) {
		this.setConditionOnName(pCondition);
		return this;
	}

	@Override
	public List<ISAPDataStoreObject> query() throws SAPException {
		// The service receives this object itself, so the conditions must still be set at this
		// point; they are cleared only after the list returns. If list throws, the conditions stay
		// set.
		List<ISAPDataStoreObject> cObjects = this.metadataService.list(this);
		this.setConditionOnDescription(null);
		this.setConditionOnName(null);
		return cObjects;
	}

	public boolean isAdvanced() {
		return this.advanced;
	}

	public String getConditionOnDescription() {
		return this.conditionOnDescription;
	}

	public void setConditionOnDescription(String conditionOnDescription) {
		this.conditionOnDescription = conditionOnDescription;
	}

	public String getConditionOnName() {
		return this.conditionOnName;
	}

	public void setConditionOnName(String conditionOnName) {
		this.conditionOnName = conditionOnName;
	}
}
