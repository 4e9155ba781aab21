package org.talend.sap.impl.model.bw;

import org.talend.sap.model.SAPInfoObjectType;
import org.talend.sap.model.bw.ISAPInfoObjectField;

/**
 * Field standing for an info object.
 */
public class SAPInfoObjectField extends SAPBWTableField implements ISAPInfoObjectField {

	/** the type of the info object */
	private SAPInfoObjectType infoObjectType;
	/** whether the info object is exclusively an attribute */
	private boolean exclusivelyAttribute;

	public SAPInfoObjectType getInfoObjectType() {
		return infoObjectType;
	}

	public boolean isExclusivelyAttribute() {
		return exclusivelyAttribute;
	}

	public void setExclusivelyAttribute(boolean exclusivelyAttribute) {
		this.exclusivelyAttribute = exclusivelyAttribute;
	}

	public void setInfoObjectType(SAPInfoObjectType infoObjectType) {
		this.infoObjectType = infoObjectType;
	}
}
