package org.talend.sap.model;

/**
 * The Java-side types of SAP fields and parameters, each read by the typed getter of the same name.
 */
public enum SAPType {
	BIG_DECIMAL, BIG_INTEGER, BYTE, DATE, DOUBLE, INTEGER, RAW, SHORT, STRING, TIME
}
