package org.talend.sap.bw.request;

/**
 * The update modes of a BW data request.
 */
public enum SAPDataRequestType {

	DELTA, FULL, INITIAL
}
