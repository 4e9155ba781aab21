package org.talend.sap.model.table;

import org.talend.sap.model.SAPType;

/**
 * Describes one column of ISAPBatchData, as returned by getFields.
 */
public interface ISAPTableJoinField {
	String getAlias();

	String getFieldName();

	int getLength();

	int getOffset();

	String getTableName();

	SAPType getType();
}
