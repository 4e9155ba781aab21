// Stand-in SAP system: a destination of the JCo stand-in, reaching the SAP system its ashost names.
package sapsim;

import java.util.Properties;

import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoRepository;

/**
 * A destination: the provider's properties; it reaches the {@link SAPSystem} of host jco.client.ashost (or
 * jco.client.mshost) and logs on with jco.client.user and jco.client.passwd.
 */
public final class Destination implements JCoDestination {

	/** the name */
	private final String name;
	/** the properties */
	private final Properties properties;

	public Destination(final String name, final Properties properties) {
		this.name = name;
		this.properties = properties;
	}

	/** the reached system, after a successful logon */
	SAPSystem logon() throws JCoException {
		final String host = properties.getProperty("jco.client.ashost", properties.getProperty("jco.client.mshost"));
		final SAPSystem system = SAPSystem.reach(host);
		system.checkLogon(properties.getProperty("jco.client.user"), properties.getProperty("jco.client.passwd"));
		return system;
	}

	@Override
	public String getDestinationName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		final Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	@Override
	public String getLanguage() {
		final String language = properties.getProperty("jco.client.lang");
		if (language != null && !language.isEmpty()) {
			return language;
		}
		final SAPSystem system = SAPSystem.get(properties.getProperty("jco.client.ashost"));
		return system != null ? system.language : "EN";
	}

	@Override
	public String getUser() {
		return properties.getProperty("jco.client.user");
	}

	@Override
	public JCoRepository getRepository() throws JCoException {
		return new Repository(logon(), name);
	}

	@Override
	public JCoAttributes getAttributes() throws JCoException {
		final SAPSystem system = logon();
		return new Attributes(system.partnerHost, system.release);
	}

	@Override
	public void ping() throws JCoException {
		logon();
	}

	@Override
	public String toString() {
		return name;
	}
}
