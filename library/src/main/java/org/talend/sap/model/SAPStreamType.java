package org.talend.sap.model;

/**
 * Kinds of data streams started in SAP: one table or a table join.
 */
public enum SAPStreamType {
	TABLE, TABLE_JOIN
}
