/*
 * Mutable holder for one DataSource's name, description, source system and type, filled through
 * setters and read through the ISAPDataSource getters. SAPDataSourceDetail extends it with the
 * field list and the modification time.
 */
package org.talend.sap.impl.model.bw;

import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.bw.ISAPDataSource;

/**
 * DataSource as listed by the metadata service.
 */
public class SAPDataSource implements ISAPDataSource {

	/** the description */
	private String description;
	/** the name */
	private String name;
	/** the source system name */
	private String sourceSystemName;
	/** the DataSource type */
	private SAPDataSourceType type;

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getSourceSystemName() {
		return sourceSystemName;
	}

	/**
	 * No default is assigned, so this returns null until setType is called.
	 */
	public SAPDataSourceType getType() {
		return type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The value is stored as given, with no check for null or empty names.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setSourceSystemName(String sourceSystemName) {
		this.sourceSystemName = sourceSystemName;
	}

	public void setType(SAPDataSourceType type) {
		this.type = type;
	}
}
