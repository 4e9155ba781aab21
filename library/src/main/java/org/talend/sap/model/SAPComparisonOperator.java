package org.talend.sap.model;

/**
 * Comparison operator of a selection: a single value, a range or a pattern.
 */
public enum SAPComparisonOperator {
	BETWEEN("BT"), CONTAINS_PATTERN("CP"), EQUALS("EQ");

	/** the SAP code */
	private final String value;

	SAPComparisonOperator(final String value) {
		this.value = value;
	}

	/**
	 * @return the SAP code of the operator
	 */
	public String getValue() {
		return value;
	}
}
