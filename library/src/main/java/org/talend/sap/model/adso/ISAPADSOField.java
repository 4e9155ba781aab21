package org.talend.sap.model.adso;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;

/**
 * One field of an ADSO; offset and output length give its span in a fixed-width row.
 */
public interface ISAPADSOField {

	String getName();

	SAPType getType();

	SAPInternalType getInternalType();

	int getLength();

	int getOffset();

	int getOutputLength();

	int getScale();
}
