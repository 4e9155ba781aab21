package org.talend.sap.impl;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import org.talend.sap.ISAPConnectionMetadata;

/**
 * Metadata for a connection to SAP.
 */
public class SAPConnectionMetadata implements ISAPConnectionMetadata {

	/** the destination */
	private final JCoDestination destination;

	/**
	 * Creates a new instance of {@code SAPConnectionMetadata}.
	 *
	 * @param destination
	 *            the destination
	 */
	public SAPConnectionMetadata(final JCoDestination destination) {
		this.destination = destination;
	}

	public String getLanguage() {
		return this.destination.getLanguage();
	}

	public String getPartnerHost() {
		try {
			// A failure to read the attributes yields null instead of an exception.
			return this.destination.getAttributes().getPartnerHost();
		} catch (final JCoException e) {
			return null;
		}
	}

	public String getPartnerRelease() {
		try {
			return this.destination.getAttributes().getPartnerRelease();
		} catch (final JCoException e) {
			return null;
		}
	}

	public String getUser() {
		return this.destination.getUser();
	}

}
