package org.talend.sap.model.adso;

/**
 * An advanced DataStore object (ADSO) of SAP BW.
 */
public interface ISAPADSO {

	String getName();

	String getDescription();
}
