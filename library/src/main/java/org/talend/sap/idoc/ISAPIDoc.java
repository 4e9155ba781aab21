package org.talend.sap.idoc;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The SAP IDoc interface.
 * <p>
 * An IDoc in the flat SAP text format: one control record, then its data records, each record on a line of its own.
 * Blank control record fields are returned as {@code null}.
 */
public interface ISAPIDoc {

	/**
	 * Gets the characters of this IDoc.
	 *
	 * @return The backing character array.
	 */
	public char[] array();

	/**
	 * @return The client (MANDT).
	 */
	public String getClient();

	/**
	 * Gets the creation date and time of this IDoc.
	 *
	 * @return The creation date and time or {@code null} if either of them is blank.
	 */
	public Date getCreationDateTime();

	/**
	 * @return The IDoc type extension (CIMTYP).
	 */
	public String getExtension();

	/**
	 * @return The message type (MESTYP).
	 */
	public String getMessageType();

	/**
	 * @return The IDoc number (DOCNUM).
	 */
	public String getNumber();

	/**
	 * @return The receiver partner number (RCVPRN).
	 */
	public String getReceiverPartnerNumber();

	/**
	 * @return The receiver partner type (RCVPRT).
	 */
	public String getReceiverPartnerType();

	/**
	 * @return The receiver port (RCVPOR).
	 */
	public String getReceiverPort();

	/**
	 * @return The release of the IDoc record (DOCREL).
	 */
	public String getRelease();

	/**
	 * @return The sender partner number (SNDPRN).
	 */
	public String getSenderPartnerNumber();

	/**
	 * @return The sender partner type (SNDPRT).
	 */
	public String getSenderPartnerType();

	/**
	 * @return The sender port (SNDPOR).
	 */
	public String getSenderPort();

	/**
	 * @return The status of the IDoc (STATUS).
	 */
	public int getStatus();

	/**
	 * @return The IDoc type (IDOCTYP).
	 */
	public String getType();

	/**
	 * @return {@code true} if this IDoc is a test IDoc.
	 */
	public boolean hasTestFlag();

	/**
	 * Creates an iterator over the data records, positioned on the first one.
	 *
	 * @return The data record iterator.
	 */
	public ISAPIDocIterator iterator();

	/**
	 * Writes this IDoc to a file using the platform default charset.
	 *
	 * @param file The file.
	 * @throws IOException if writing fails.
	 */
	public void toFile(File file) throws IOException;

	/**
	 * Writes this IDoc to a file.
	 *
	 * @param file The file.
	 * @param charsetName The charset name.
	 * @throws IOException if writing fails.
	 */
	public void toFile(File file, String charsetName) throws IOException;

	/**
	 * Writes this IDoc to a file using the platform default charset.
	 *
	 * @param filePath The file path.
	 * @throws IOException if writing fails.
	 */
	public void toFile(String filePath) throws IOException;

	/**
	 * Writes this IDoc to a file.
	 *
	 * @param filePath The file path.
	 * @param charsetName The charset name.
	 * @throws IOException if writing fails.
	 */
	public void toFile(String filePath, String charsetName) throws IOException;

}
