package org.talend.sap.model;

/**
 * The FTP connection modes: which side opens the data connection.
 */
public enum FTP_MODE {
	ACTIVE, PASSIVE
}
