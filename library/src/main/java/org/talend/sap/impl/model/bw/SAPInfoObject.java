package org.talend.sap.impl.model.bw;

import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.bw.ISAPInfoObject;

/**
 * Info object as listed by the metadata service.
 */
public class SAPInfoObject implements ISAPInfoObject {

	/** the active flag */
	private boolean active;
	/** the description */
	private String description;
	/** the name */
	private String name;
	/** the info object type */
	private SAPInfoObjectType type;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public SAPInfoObjectType getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(SAPInfoObjectType type) {
		this.type = type;
	}
}
