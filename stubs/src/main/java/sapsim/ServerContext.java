// Stand-in SAP system: the context of a call the SAP system makes on a JCo server.
package sapsim;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.server.JCoServerContext;

/**
 * The TID and SAP's connection attributes of one call.
 */
final class ServerContext implements JCoServerContext {

	/** the TID (null: not transactional) */
	private final String tid;
	/** the connection attributes */
	private final JCoAttributes attributes;

	ServerContext(final String tid, final JCoAttributes attributes) {
		this.tid = tid;
		this.attributes = attributes;
	}

	@Override
	public String getTID() {
		return tid;
	}

	@Override
	public JCoAttributes getConnectionAttributes() {
		return attributes;
	}
}
