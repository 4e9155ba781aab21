/*
 * Describes one field of a table join: its source table, field name and alias, its SAP types, and
 * its offset, length and scale.
 */
package org.talend.sap.model.table;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

public interface ISAPTableJoinField {
	String getAlias();

	String getFieldName();

	SAPInternalType getInternalType();

	int getLength();

	int getOffset();

	Integer getScale();

	String getTableName();

	SAPType getType();

	boolean isReplaceControlCharacter();
}
