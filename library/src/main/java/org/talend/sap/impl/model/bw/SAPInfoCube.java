package org.talend.sap.impl.model.bw;

import org.talend.sap.model.bw.ISAPInfoCube;

/**
 * InfoCube as listed by the metadata service.
 */
public class SAPInfoCube implements ISAPInfoCube {

	/** the active flag */
	private boolean active;
	/** the description */
	private String description;
	/** the info area name */
	private String infoAreaName;
	/** the name */
	private String name;

	public String getDescription() {
		return description;
	}

	public String getInfoAreaName() {
		return infoAreaName;
	}

	public String getName() {
		return name;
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

	public void setInfoAreaName(String infoAreaName) {
		this.infoAreaName = infoAreaName;
	}

	public void setName(String name) {
		this.name = name;
	}
}
