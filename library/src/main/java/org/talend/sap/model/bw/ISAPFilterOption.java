package org.talend.sap.model.bw;

import org.talend.sap.model.SAPComparisonOperator;
import org.talend.sap.model.SAPSign;

/**
 * A single value or range filter on a field of a BW InfoProvider.
 */
public interface ISAPFilterOption {

	public SAPComparisonOperator getComparisonOperator();

	public String getFieldName();

	/**
	 * Gets the high limit, or {@code null} for single value comparisons.
	 * @return The high limit.
	 */
	public String getHighValue();

	public String getLowValue();

	public SAPSign getSign();
}
