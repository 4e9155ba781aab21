package org.talend.sap.model.bw;

import org.talend.sap.model.SAPInfoObjectType;

/**
 * The SAP BW info object field interface.
 */
public interface ISAPInfoObjectField extends ISAPBWTableField {

	/**
	 * Gets the type of the info object behind this field.
	 * @return The info object type.
	 */
	public SAPInfoObjectType getInfoObjectType();

	/**
	 * Tests if the info object is exclusively an attribute.
	 * @return {@code true} if exclusively an attribute.
	 */
	public boolean isExclusivelyAttribute();
}
