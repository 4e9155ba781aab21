package org.talend.sap.model;

/**
 * The types of SAP BW InfoObjects.
 */
public enum SAPInfoObjectType {

	CHARACTERISTIC, DATA_PACKET_CHARACTERISTIC, KEY_FIGURE, TIME_CHARACTERISTIC, UNIT
}
