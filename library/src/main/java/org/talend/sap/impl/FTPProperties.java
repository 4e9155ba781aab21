package org.talend.sap.impl;

import java.io.IOException;

import org.talend.sap.IFTPProperties;
import org.talend.sap.TalendFTPClient;
import org.talend.sap.model.FTP_MODE;

/**
 * The settings of the FTP server that a batch job in SAP writes its files to.
 */
public class FTPProperties implements IFTPProperties {

	/** the host */
	private String host;
	/** the port */
	private int port;
	/** the user name */
	private String username;
	/** the password */
	private String password;
	/** the connection mode */
	private FTP_MODE ftpMode;

	/**
	 * Creates a client in the set connection mode, connected and logged in.
	 */
	@Override
	public TalendFTPClient createClient() throws IOException {
		final SAPFTPClient client = new SAPFTPClient(host, port, username, password, ftpMode);
		client.initClient();
		return client;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public void setUsername(final String username) {
		this.username = username;
	}

	public void setPassword(final String password) {
		this.password = password;
	}

	public void setFtpMode(final FTP_MODE ftpMode) {
		this.ftpMode = ftpMode;
	}
}
