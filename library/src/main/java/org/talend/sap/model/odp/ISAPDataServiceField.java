/*
 * Describes one data-service field: its name, its description, its SAP types and sizes, whether it
 * is a key, and which kinds of selection it permits or requires.
 */
package org.talend.sap.model.odp;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

public interface ISAPDataServiceField {

	String getName();

	String getDescription();

	SAPType getType();

	SAPInternalType getInternalType();

	int getLength();

	/**
	 * Output length is a separate value from getLength.
	 */
	int getOutputLength();

	int getScale();

	boolean isKey();

	boolean canBeUsedForPatternSelection();

	boolean canBeUsedForIntervalSelection();

	boolean canBeUsedForSingleSelection();

	boolean isMandatoryForSelection();
}
