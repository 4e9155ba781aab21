package org.talend.sap.impl.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPDataStoreObjectType;
import org.talend.sap.model.bw.ISAPDataStoreObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;

/**
 * DataStore Object (DSO) with its flags and info object fields.
 */
public class SAPDataStoreObjectDetail extends SAPDataStoreObject implements ISAPDataStoreObjectDetail {

	/** the fields in position order */
	private List<ISAPInfoObjectField> fields;
	/** the in-memory optimized flag */
	private boolean inMemoryOptimized;
	/** the insert only flag */
	private boolean insertOnly;
	/** the unique key flag */
	private boolean keyUnique;
	/** the time of the last modification */
	private Date lastModifiedAt;
	/** the user of the last modification */
	private String lastModifiedBy;
	/** the owner */
	private String owner;
	/** the DSO type */
	private SAPDataStoreObjectType type;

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

	public SAPDataStoreObjectType getType() {
		return type;
	}

	public boolean isInMemoryOptimized() {
		return inMemoryOptimized;
	}

	public boolean isInsertOnly() {
		return insertOnly;
	}

	public boolean isKeyUnique() {
		return keyUnique;
	}

	public void setFields(List<ISAPInfoObjectField> fields) {
		this.fields = fields;
	}

	public void setInMemoryOptimized(boolean inMemoryOptimized) {
		this.inMemoryOptimized = inMemoryOptimized;
	}

	public void setInsertOnly(boolean insertOnly) {
		this.insertOnly = insertOnly;
	}

	public void setKeyUnique(boolean keyUnique) {
		this.keyUnique = keyUnique;
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setType(SAPDataStoreObjectType type) {
		this.type = type;
	}
}
