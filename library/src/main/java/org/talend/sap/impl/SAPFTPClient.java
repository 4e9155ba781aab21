/*
 * FTP client built on the commons-net FTPClient, for the files a batch job in SAP writes.
 * initClient must run first: it connects, logs in, picks passive mode if asked and switches to
 * binary transfers. download and getFileContent both go through retrieve, which turns a refused
 * transfer into an IOException carrying the server's reply. read streams a file instead and ends
 * the transfer when the reader is closed. close logs out and disconnects.
 */
package org.talend.sap.impl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.talend.sap.TalendFTPClient;
import org.talend.sap.model.FTP_MODE;

/**
 * FTP client on commons-net; files are transferred as binary and read as UTF-8 text.
 */
public class SAPFTPClient implements TalendFTPClient {

	/** the host */
	private final String host;
	/** the port */
	private final int port;
	/** the user name */
	private final String username;
	/** the password */
	private final String password;
	/** the connection mode */
	private final FTP_MODE mode;
	/** the underlying client */
	private final FTPClient client = new FTPClient();

	/**
	 * Creates a new instance of {@code SAPFTPClient}; {@link #initClient()} connects it.
	 */
	public SAPFTPClient(final String host, final int port, final String username, final String password,
			final FTP_MODE mode) {
		// The constructor only stores the settings; nothing connects until initClient.
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.mode = mode;
	}

	@Override
	public void initClient() throws IOException {
		client.connect(host, port);
		// The connect reply is checked first, so login is not tried after a negative greeting.
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()) || !client.login(username, password)) {
			// The reply is read before close, which sends more commands, so the message keeps the
			// server's answer.
			final String reply = client.getReplyString();
			close();
			throw new IOException(String.format("Login to FTP server '%s:%d' failed: %s", host, port, reply));
		}
		// Passive mode is set only for PASSIVE; any other mode keeps the commons-net default of
		// active mode.
		if (mode == FTP_MODE.PASSIVE) {
			client.enterLocalPassiveMode();
		}
		// Binary type leaves the bytes unchanged, so getFileContent and read can decode them as
		// UTF-8 themselves.
		client.setFileType(FTP.BINARY_FILE_TYPE);
	}

	@Override
	public boolean isConnected() {
		return client.isConnected();
	}

	@Override
	public boolean close() {
		// Returns false when not connected, so a second close does nothing.
		if (!client.isConnected()) {
			return false;
		}
		// A failed logout is ignored so that disconnect still runs.
		try {
			client.logout();
		} catch (final IOException e) {
			// the connection is closed below anyway
		}
		try {
			client.disconnect();
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	@Override
	public void download(final String serverFilePath, final String localFilePath) throws IOException {
		try (OutputStream out = new FileOutputStream(localFilePath)) {
			retrieve(serverFilePath, out);
		}
	}

	@Override
	public boolean deleteQuietly(final String filePath) {
		try {
			return client.deleteFile(filePath);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * The pattern is matched against the bare file names; the files are given with the directory,
	 * sorted by name.
	 */
	@Override
	public List<String> findFiles(final String directory, final Pattern pattern) throws IOException {
		final List<String> files = new ArrayList<>();
		for (final FTPFile file : client.listFiles(directory)) {
			if (file.isFile() && pattern.matcher(file.getName()).matches()) {
				// Examples: directory "out" or "out/" with file "a.txt" gives "out/a.txt"; a null
				// or empty directory gives "a.txt".
				files.add(directory == null || directory.isEmpty() ? file.getName()
						: directory.endsWith("/") ? directory + file.getName() : directory + "/" + file.getName());
			}
		}
		Collections.sort(files);
		return files;
	}

	@Override
	public String getFileContent(final String serverFilePath) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		retrieve(serverFilePath, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Closing the reader ends the transfer.
	 */
	@Override
	public BufferedReader read(final String serverFilePath) throws IOException {
		// A null stream means the transfer could not start.
		final InputStream in = client.retrieveFileStream(serverFilePath);
		if (in == null) {
			throw new IOException(String.format("File '%s' could not be read: %s", serverFilePath, client.getReplyString()));
		}
		return new BufferedReader(new InputStreamReader(new FilterInputStream(in) {

			@Override
			public void close() throws IOException {
				super.close();
				// completePendingCommand reads the final reply of the transfer; without it, the
				// next command on this client would get that reply instead of its own.
				client.completePendingCommand();
			}
		}, StandardCharsets.UTF_8));
	}

	/**
	 * Writes the content of a server file to the given stream.
	 */
	private void retrieve(final String serverFilePath, final OutputStream out) throws IOException {
		if (!client.retrieveFile(serverFilePath, out)) {
			throw new IOException(String.format("File '%s' could not be read: %s", serverFilePath, client.getReplyString()));
		}
	}
}
