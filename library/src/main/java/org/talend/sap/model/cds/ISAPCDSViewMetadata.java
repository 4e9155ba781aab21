package org.talend.sap.model.cds;

import java.util.List;

/**
 * The fields and parameters of a CDS view.
 */
public interface ISAPCDSViewMetadata extends ISAPCDSView {

	List<ISAPCDSViewField> getFields();

	List<ISAPCDSViewParameter> getParameters();
}
