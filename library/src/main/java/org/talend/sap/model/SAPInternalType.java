package org.talend.sap.model;

/**
 * The ABAP internal types of fields that the library treats apart.
 */
public enum SAPInternalType {
	BCD, CHAR, DECF16, DECF34, STRING
}
