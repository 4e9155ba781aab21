/*
 * Extends the InfoCube listing entry with its info object fields, owner, last-change user and
 * time, and InfoCube type. Each value is set one by one through setters and read back through the
 * ISAPInfoCubeDetail getters. No field has a default, so a getter called before its setter returns
 * null.
 */
package org.talend.sap.impl.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPInfoCubeType;
import org.talend.sap.model.bw.ISAPInfoCubeDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;

/**
 * InfoCube with its info object fields.
 */
public class SAPInfoCubeDetail extends SAPInfoCube implements ISAPInfoCubeDetail {

	/** the fields */
	private List<ISAPInfoObjectField> fields;
	/** the time of the last modification */
	private Date lastModifiedAt;
	/** the user of the last modification */
	private String lastModifiedBy;
	/** the owner */
	private String owner;
	/** the InfoCube type */
	private SAPInfoCubeType type;

	/**
	 * Returns the same list reference passed to setFields, so later changes to that list show up
	 * here.
	 */
	public List<ISAPInfoObjectField> getFields() {
		return fields;
	}

	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * The type is held only at this level; the plain SAPInfoCube listing entry carries none.
	 */
	public SAPInfoCubeType getType() {
		return type;
	}

	public void setFields(List<ISAPInfoObjectField> fields) {
		this.fields = fields;
	}

	/**
	 * The Date reference itself is kept, so changing that object later changes this value.
	 */
	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setType(SAPInfoCubeType type) {
		this.type = type;
	}
}
