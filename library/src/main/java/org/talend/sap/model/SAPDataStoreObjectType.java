package org.talend.sap.model;

/**
 * The types of SAP BW DataStore Objects (DSO).
 */
public enum SAPDataStoreObjectType {

	DIRECT_UPDATABLE, STANDARD, WRITE_OPTIMIZED
}
