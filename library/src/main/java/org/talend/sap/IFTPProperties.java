package org.talend.sap;

import java.io.IOException;

/**
 * The settings of an FTP server that SAP writes files to, and from which they are read.
 */
public interface IFTPProperties {

	/**
	 * Creates a client connected and logged in to the FTP server.
	 *
	 * @return the client
	 * @throws IOException
	 *             if the connection or the login failed
	 */
	TalendFTPClient createClient() throws IOException;
}
