package org.talend.sap.model;

/**
 * Sign of a selection: whether matching rows are included or excluded.
 */
public enum SAPSign {
	EXCLUDE("E"), INCLUDE("I");

	/** the SAP code */
	private final String value;

	SAPSign(final String value) {
		this.value = value;
	}

	/**
	 * @return the SAP code of the sign
	 */
	public String getValue() {
		return value;
	}
}
