package org.talend.sap.impl.model.bapi;

import org.talend.sap.model.bapi.ISAPBapiGroup;

/**
 * Name and short text of a function group, as found by the group search.
 */
public class SAPBapiGroup implements ISAPBapiGroup {

	/** the short text */
	private String description;
	/** the group name */
	private String name;

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}
}
