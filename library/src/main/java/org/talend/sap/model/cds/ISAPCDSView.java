package org.talend.sap.model.cds;

/**
 * A CDS view of an SAP system.
 */
public interface ISAPCDSView {

	String getName();

	String getDescription();
}
