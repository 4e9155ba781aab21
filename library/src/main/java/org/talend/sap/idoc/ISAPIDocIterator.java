package org.talend.sap.idoc;

/**
 * The SAP IDoc data record iterator interface.
 * <p>
 * Walks the data records of an IDoc; the getters read the record the iterator is on.
 */
public interface ISAPIDocIterator {

	/**
	 * Moves to the first data record.
	 */
	public void firstRecord();

	/**
	 * Gets the application data (SDATA) of the current data record.
	 *
	 * @return The application data.
	 */
	public ISAPIDocData getApplicationData();

	/**
	 * @return The client (MANDT) of the current data record.
	 */
	public String getClient();

	/**
	 * @return The IDoc number (DOCNUM) of the current data record.
	 */
	public String getDocumentNumber();

	/**
	 * @return The hierarchy level (HLEVEL) of the current data record.
	 */
	public int getHierarchyLevel();

	/**
	 * @return The parent segment number (PSGNUM) of the current data record.
	 */
	public int getParentSegmentNumber();

	/**
	 * @return The segment name (SEGNAM) of the current data record.
	 */
	public String getSegmentName();

	/**
	 * @return The segment number (SEGNUM) of the current data record.
	 */
	public int getSegmentNumber();

	/**
	 * @return {@code true} if the iterator is on the first data record.
	 */
	public boolean isFirstRecord();

	/**
	 * @return {@code true} if the iterator is on the last data record.
	 */
	public boolean isLastRecord();

	/**
	 * Moves to the last data record.
	 */
	public void lastRecord();

	/**
	 * Moves to the next data record.
	 *
	 * @return {@code false} if the iterator was on the last data record.
	 */
	public boolean nextRecord();

	/**
	 * Gets the position of the current data record.
	 *
	 * @return The index of its first character in the IDoc's character array.
	 */
	public int position();

	/**
	 * Moves to the previous data record.
	 *
	 * @return {@code false} if the iterator was on the first data record.
	 */
	public boolean previousRecord();

}
