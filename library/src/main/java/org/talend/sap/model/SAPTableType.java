package org.talend.sap.model;

/**
 * Kinds of objects of the SAP data dictionary that table metadata describes.
 */
public enum SAPTableType {
	APPEND_STRUCTURE, CLUSTER, POOL, STRUCTURE, TRANSPARENT, VIEW
}
