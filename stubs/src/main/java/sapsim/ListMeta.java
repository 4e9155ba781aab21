// Stand-in SAP system: the metadata of a function module's parameters.
package sapsim;

import com.sap.conn.jco.JCoListMetaData;

/**
 * Parameters of one direction (or of all directions, for the function interface).
 */
public final class ListMeta extends Meta implements JCoListMetaData {

	/** the direction of parameters added on first use */
	private final char direction;

	ListMeta(final String name, final char direction) {
		super(name);
		this.direction = direction;
	}

	@Override
	public boolean isImport(final int index) {
		return field(index).direction == 'I';
	}

	@Override
	public boolean isExport(final int index) {
		return field(index).direction == 'E';
	}

	@Override
	public boolean isChanging(final int index) {
		return field(index).direction == 'C';
	}

	@Override
	public boolean isOptional(final int index) {
		return field(index).optional;
	}

	@Override
	public String getDefault(final int index) {
		return field(index).defaultValue;
	}

	@Override
	int addUndeclared(final String fieldName, final int type, final int length, final String recordTypeName) {
		return add(new Field(fieldName, type, length, recordTypeName, direction));
	}

	synchronized ListMeta copy() {
		final ListMeta copy = new ListMeta(name, direction);
		fields.forEach(f -> copy.add(f.copy(f.direction)));
		return copy;
	}
}
