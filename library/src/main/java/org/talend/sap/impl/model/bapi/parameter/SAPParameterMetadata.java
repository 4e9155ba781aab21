package org.talend.sap.impl.model.bapi.parameter;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.bapi.parameter.ISAPParameterMetadata;

/**
 * One parameter or field as described by SAPParameterMetadataList. Length is set for scalars only,
 * default value and optional flag for top-level parameters only.
 */
public class SAPParameterMetadata implements ISAPParameterMetadata {

	/** the default value */
	private String defaultValue;
	/** the description */
	private String description;
	/** the length of a scalar */
	private int length;
	/** the parameter or field name */
	private String name;
	/** whether the parameter is optional */
	private boolean optional;
	/** the data type, null for structures and tables */
	private SAPType type;

	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public SAPType getType() {
		return type;
	}

	@Override
	public boolean isOptional() {
		return optional;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setType(SAPType type) {
		this.type = type;
	}
}
