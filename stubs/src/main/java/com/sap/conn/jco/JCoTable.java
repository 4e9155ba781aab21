// Stand-in for SAP JCo: a table (rows of one record type) with a row cursor.
package com.sap.conn.jco;

/**
 * Rows of a record type; the record methods act on the current row. {@link #appendRow()} appends a row and makes it
 * current.
 */
public interface JCoTable extends JCoRecord {

	int getNumRows();

	void setRow(int row);

	void appendRow();

	void firstRow();

	boolean isFirstRow();

	boolean isLastRow();

	boolean isEmpty();

	void clear();
}
