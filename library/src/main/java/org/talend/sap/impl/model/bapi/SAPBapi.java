package org.talend.sap.impl.model.bapi;

import org.talend.sap.model.bapi.ISAPBapi;

/**
 * Name, group and short text of a BAPI, as found by the BAPI search or given by name.
 */
public class SAPBapi implements ISAPBapi {

	/** the short text */
	private String description;
	/** the function group name */
	private String groupName;
	/** the BAPI name */
	private String name;

	public SAPBapi() {
		// NOOP
	}

	public SAPBapi(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getGroupName() {
		return groupName;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setName(String name) {
		this.name = name;
	}
}
