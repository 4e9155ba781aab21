package org.talend.sap.model;

/**
 * The types of SAP BW InfoCubes.
 */
public enum SAPInfoCubeType {

	STANDARD, REMOTE_PROVIDER
}
