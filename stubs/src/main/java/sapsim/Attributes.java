// Stand-in SAP system: the connection attributes of the JCo stand-in.
package sapsim;

import com.sap.conn.jco.JCoAttributes;

/**
 * What the SAP system tells about itself.
 */
final class Attributes implements JCoAttributes {

	/** the partner host */
	private final String partnerHost;
	/** the partner release */
	private final String partnerRelease;
	Attributes(final String partnerHost, final String partnerRelease) {
		this.partnerHost = partnerHost;
		this.partnerRelease = partnerRelease;
	}

	@Override
	public String getPartnerHost() {
		return partnerHost;
	}

	@Override
	public String getPartnerRelease() {
		return partnerRelease;
	}
}
