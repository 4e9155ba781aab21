package org.talend.sap.impl.model.bw;

import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;
import org.talend.sap.model.bw.ISAPFilterOption;

/**
 * A single value or range filter on a field of a BW InfoProvider.
 */
public class SAPFilterOption implements ISAPFilterOption {

	/** the comparison operator */
	private final SAPComparisonOperator comparisonOperator;
	/** the field name */
	private final String fieldName;
	/** the high limit, null for single values */
	private final String highValue;
	/** the low limit */
	private final String lowValue;
	/** the sign of inclusion */
	private final SAPSign sign;

	public SAPFilterOption(String fieldName, SAPSign sign, SAPComparisonOperator comparisonOperator, String lowValue,
			String highValue) {
		this.fieldName = fieldName;
		this.sign = sign;
		this.comparisonOperator = comparisonOperator;
		this.lowValue = lowValue;
		this.highValue = highValue;
	}

	public SAPComparisonOperator getComparisonOperator() {
		return comparisonOperator;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getHighValue() {
		return highValue;
	}

	public String getLowValue() {
		return lowValue;
	}

	public SAPSign getSign() {
		return sign;
	}
}
