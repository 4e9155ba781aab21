package org.talend.sap;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This interface provides common functionality for FTP
 * implementations.
 */
public interface TalendFTPClient {
	/**
	 * Init the underlying FTP client.
	 * 
	 * @throws IOException
	 */
	void initClient() throws IOException;

	/**
	 * Returns the connection state.
	 */
	boolean isConnected();

	/**
	 * Closes the connection
	 */
	boolean close();

	/**
	 * Downloads a file from the server to a local file.
	 *
	 * @param serverFilePath server file path
	 * @param   localFilePath      local file path
	 * @throws IOException
	 */
	void download(String serverFilePath, final String localFilePath) throws IOException;

	/**
	 * Deletes file path
	 * 
	 * @param filePath
	 */
	boolean deleteQuietly(final String filePath);
	
	/**
	 * Retrives list od files in the directory passed as parameter.
	 * 
	 * @param directory directory name
	 * @return list of filenames
	 * @throws IOException
	 */
	public List<String> findFiles(String directory, final Pattern pattern) throws IOException;
	
	/**
	 * Returns filecontent as string
	 * 
	 * @param serverFilePath server file path
	 * 
	 * @throws IOException
	 */
	public String getFileContent(final String serverFilePath) throws IOException;

	/**
	 * Opens a file of the server for reading; the file is read while the connection is open.
	 * 
	 * @param serverFilePath server file path
	 * @return the reader of the file content
	 * @throws IOException
	 */
	public BufferedReader read(final String serverFilePath) throws IOException;
}
