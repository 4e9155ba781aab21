/*
 * Holds the full metadata of one InfoObject, filled in through setters, and hands out three kinds
 * of views. asField copies the field-related values into a new SAPInfoObjectField.
 * getAttributeDetail, getHierarchyDetail and getTextDetail each return a fresh wrapper that reads
 * this object's protected fields whenever its getters run. Each of these three throws
 * UnsupportedOperationException unless its matching flag was first set true with setAttributes,
 * setHierarchies or setTexts.
 */
package org.talend.sap.impl.model.bw;

import java.util.Date;
import java.util.List;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPInfoObjectAttributeDetail;
import org.talend.sap.model.bw.ISAPInfoObjectDetail;
import org.talend.sap.model.bw.ISAPInfoObjectField;
import org.talend.sap.model.bw.ISAPInfoObjectHierarchyDetail;
import org.talend.sap.model.bw.ISAPInfoObjectTextDetail;

public class SAPInfoObjectDetail extends SAPInfoObject implements ISAPInfoObjectDetail {

	/**
	 * Gate flags checked by the three view getters; they start false, so a freshly built detail
	 * offers no views until the matching setter is called.
	 */
	private boolean attributes;
	private boolean hierarchies;
	private boolean texts;

	/**
	 * Protected, which also gives package access, so the attribute, hierarchy and text view
	 * classes here can read their own group of fields directly without getters.
	 */
	protected boolean timeDependentAttr;
	protected String attrTableName;
	protected String hierarchyTableName;
	protected boolean timeDependentHierarchy;
	protected boolean languageDependentText;
	protected boolean longText;
	protected boolean mediumText;
	protected boolean shortText;
	protected String textTableName;
	protected boolean timeDependentText;
	private String owner;
	private String lastModifiedBy;
	private Date lastModifiedAt;
	private Integer length;
	private boolean lowerCaseAllowed;
	private Integer scale;
	private SAPType type;
	private Integer outputLength;
	private boolean exclusivelyAttribute;
	/** the DDIC field name, used as the field's technical name */
	private String fieldName;
	/** the reference characteristic, read by the hierarchy view */
	protected String referenceCharacteristic;
	/** the names of the active attributes in position order */
	private List<String> attributeNames;
	/** the names of the active compounds in position order */
	private List<String> compoundNames;

	/**
	 * Builds a new field on each call from the current values; name and logical name both come
	 * from getName, while the technical name is the separately set DDIC field name, so null is
	 * passed if setFieldName was never called.
	 */
	public ISAPInfoObjectField asField() {
		SAPInfoObjectField field = new SAPInfoObjectField();
		field.setBusinessDescription(getDescription());
		field.setExclusivelyAttribute(exclusivelyAttribute);
		field.setInfoObjectType(getType());
		field.setLength(length);
		field.setLogicalName(getName());
		field.setName(getName());
		field.setOutputLength(outputLength);
		field.setScale(scale);
		field.setType(type);
		field.setTechnicalName(fieldName);
		return field;
	}

	/**
	 * Fails instead of returning an empty view when attributes is false; the returned view shares
	 * this object rather than a copy.
	 */
	public ISAPInfoObjectAttributeDetail getAttributeDetail() {
		if (!hasAttributes()) {
			throw new UnsupportedOperationException(String.format("The InfoObject '%s' has no attributes.", getName()));
		}

		return new SAPInfoObjectAttributeDetail(this);
	}

	public ISAPInfoObjectHierarchyDetail getHierarchyDetail() {
		if (!hasHierarchies()) {
			throw new UnsupportedOperationException(String.format("The InfoObject '%s' has no hierarchies.", getName()));
		}

		return new SAPInfoObjectHierarchyDetail(this);
	}

	/**
	 * Returns the stored list itself, so callers see and can change the same list that was passed
	 * to setAttributeNames.
	 */
	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public List<String> getCompoundNames() {
		return compoundNames;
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

	public ISAPInfoObjectTextDetail getTextDetail() {
		if (!hasTexts()) {
			throw new UnsupportedOperationException(String.format("The InfoObject '%s' has no texts.", getName()));
		}

		return new SAPInfoObjectTextDetail(this);
	}

	public boolean hasAttributes() {
		return attributes;
	}

	public boolean hasHierarchies() {
		return hierarchies;
	}

	public boolean hasTexts() {
		return texts;
	}

	public boolean isLowercaseAllowed() {
		return lowerCaseAllowed;
	}

	/**
	 * Only these three setters decide whether the views can be obtained; the table names and
	 * per-view flags can be set independently of them.
	 */
	public void setTexts(boolean texts) {
		this.texts = texts;
	}

	public void setAttributes(boolean attributes) {
		this.attributes = attributes;
	}

	public void setHierarchies(boolean hierarchies) {
		this.hierarchies = hierarchies;
	}

	public void setTimeDependentAttr(boolean timeDependentAttr) {
		this.timeDependentAttr = timeDependentAttr;
	}

	public void setAttributeTableName(String attrTableName) {
		this.attrTableName = attrTableName;
	}

	public void setHierarchyTableName(String hierarchyTableName) {
		this.hierarchyTableName = hierarchyTableName;
	}

	public void setTimeDependentHierarchy(boolean timeDependentHierarchy) {
		this.timeDependentHierarchy = timeDependentHierarchy;
	}

	public void setLanguageDependentText(boolean languageDependentText) {
		this.languageDependentText = languageDependentText;
	}

	public void setLongText(boolean longText) {
		this.longText = longText;
	}

	public void setMediumText(boolean mediumText) {
		this.mediumText = mediumText;
	}

	public void setShortText(boolean shortText) {
		this.shortText = shortText;
	}

	public void setTextsTableName(String textTableName) {
		this.textTableName = textTableName;
	}

	public void setTimeDependentText(boolean timeDependentText) {
		this.timeDependentText = timeDependentText;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	/**
	 * Length, scale and output length are boxed so they may stay null, and asField passes them on
	 * unchanged.
	 */
	public void setLength(Integer length) {
		this.length = length;
	}

	public void setLowerCaseAllowed(boolean lowerCaseAllowed) {
		this.lowerCaseAllowed = lowerCaseAllowed;
	}

	public void setOutputLength(Integer outputLength) {
		this.outputLength = outputLength;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public void setType(SAPType type) {
		this.type = type;
	}

	public void setExclusivelyAttribute(boolean exclusivelyAttribute) {
		this.exclusivelyAttribute = exclusivelyAttribute;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setReferenceCharacteristic(String referenceCharacteristic) {
		this.referenceCharacteristic = referenceCharacteristic;
	}

	/**
	 * Stores the caller's list by reference without copying; null is kept as given.
	 */
	public void setAttributeNames(List<String> attributeNames) {
		this.attributeNames = attributeNames;
	}

	public void setCompoundNames(List<String> compoundNames) {
		this.compoundNames = compoundNames;
	}

}
