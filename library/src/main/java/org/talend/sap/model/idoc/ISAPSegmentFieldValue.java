package org.talend.sap.model.idoc;

/**
 * The SAP IDoc segment field value interface.
 * <p>
 * An allowed value of a segment field.
 */
public interface ISAPSegmentFieldValue {

	public String getDescription();

	public String getValue();

}
