package org.talend.sap.model;

/**
 * The types of SAP BW DataSources.
 */
public enum SAPDataSourceType {

	TRANSACTION_DATA, HIERARCHIES, MASTER_DATA_ATTRIBUTES, MASTER_DATA_TEXTS
}
