// Stand-in SAP system: a table of the JCo stand-in, with its row cursor.
package sapsim;

import java.util.ArrayList;
import java.util.List;

import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoTable;

/**
 * Rows of one record type; the record methods act on the current row.
 */
public final class Table extends Record implements JCoTable {

	/** the rows */
	private final List<Object[]> rows = new ArrayList<>();
	/** the current row, -1 when there is none */
	private int row = -1;

	Table(final SAPSystem system, final Meta meta) {
		super(system, meta);
	}

	@Override
	Object[] data() {
		if (row < 0 || row >= rows.size()) {
			throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "ROW_NOT_FOUND", "Table "
					+ meta.getName() + " has no row " + row + " (rows: " + rows.size() + ")");
		}
		return rows.get(row);
	}

	@Override
	void data(final Object[] values) {
		rows.set(row, values);
	}

	@Override
	public int getNumRows() {
		return rows.size();
	}

	int getRow() {
		return row;
	}

	@Override
	public void setRow(final int newRow) {
		this.row = newRow;
	}

	@Override
	public void appendRow() {
		rows.add(new Object[meta.getFieldCount()]);
		row = rows.size() - 1;
	}

	@Override
	public void firstRow() {
		row = 0;
	}

	@Override
	public boolean isFirstRow() {
		return row == 0;
	}

	@Override
	public boolean isLastRow() {
		return row == rows.size() - 1;
	}

	@Override
	public boolean isEmpty() {
		return rows.isEmpty();
	}

	@Override
	public void clear() {
		rows.clear();
		row = -1;
	}

	@Override
	void appendXML(final StringBuilder xml, final String tag) {
		final int current = row;
		xml.append('<').append(tag).append('>');
		for (row = 0; row < rows.size(); row++) {
			xml.append("<item>");
			appendFields(xml);
			xml.append("</item>");
		}
		xml.append("</").append(tag).append('>');
		row = current;
	}
}
