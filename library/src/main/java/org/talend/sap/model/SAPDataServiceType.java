/*
 * Lists the five kinds of data a data service can deliver.
 */
package org.talend.sap.model;

public enum SAPDataServiceType {
	HIERARCHIES, MASTER_DATA_ATTRIBUTES, MASTER_DATA_TEXTS, SEGMENTED_DATA, TRANSACTION_DATA
}
