package org.talend.sap.idoc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The SAP IDoc support interface.
 * <p>
 * Builds IDocs from characters, files or streams in the flat SAP text format.
 */
public interface ISAPIDocSupport {

	/**
	 * Builds an IDoc from its characters.
	 *
	 * @param array The characters: control record, newline, data records.
	 * @return The IDoc.
	 */
	public ISAPIDoc from(char[] array);

	/**
	 * Reads an IDoc from a file using the platform default charset.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromFile(File file) throws IOException;

	/**
	 * Reads an IDoc from a file.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromFile(File file, String charsetName) throws IOException;

	/**
	 * Reads an IDoc from a file using the platform default charset.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromFile(String filePath) throws IOException;

	/**
	 * Reads an IDoc from a file.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromFile(String filePath, String charsetName) throws IOException;

	/**
	 * Reads an IDoc from a stream using the platform default charset.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromStream(InputStream stream) throws IOException;

	/**
	 * Reads an IDoc from a stream.
	 *
	 * @throws IOException if reading fails.
	 */
	public ISAPIDoc fromStream(InputStream stream, String charsetName) throws IOException;

}
