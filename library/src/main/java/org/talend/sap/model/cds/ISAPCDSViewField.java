package org.talend.sap.model.cds;

import org.talend.sap.model.SAPType;

/**
 * One field of a CDS view.
 */
public interface ISAPCDSViewField {

	String getName();

	SAPType getType();
}
