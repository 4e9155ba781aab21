package org.talend.sap.model.cds;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

/**
 * One parameter of a CDS view.
 */
public interface ISAPCDSViewParameter {

	String getName();

	SAPType getType();

	SAPInternalType getInternalType();

	int getLength();

	Integer getScale();
}
