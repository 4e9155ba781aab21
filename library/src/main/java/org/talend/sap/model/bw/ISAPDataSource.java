/*
 * Names a BW DataSource with its source system, description and SAPDataSourceType kind.
 */
package org.talend.sap.model.bw;

import org.talend.sap.model.SAPDataSourceType;

/**
 * The SAP BW DataSource interface.
 */
public interface ISAPDataSource {

	public String getDescription();

	public String getName();

	public String getSourceSystemName();

	public SAPDataSourceType getType();
}
