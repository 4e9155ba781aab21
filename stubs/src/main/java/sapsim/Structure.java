// Stand-in SAP system: a structure of the JCo stand-in.
package sapsim;

import com.sap.conn.jco.JCoStructure;

/**
 * One record of a record type.
 */
public class Structure extends Record implements JCoStructure {

	/** the values */
	private Object[] values;

	Structure(final SAPSystem system, final Meta meta) {
		super(system, meta);
		this.values = new Object[meta.getFieldCount()];
	}

	@Override
	Object[] data() {
		return values;
	}

	@Override
	void data(final Object[] newValues) {
		this.values = newValues;
	}

	/** sets every field back to its initial value; a table stays the same object, emptied, as callers hold it */
	void clearValues() {
		final Object[] old = values;
		values = new Object[meta.getFieldCount()];
		for (int i = 0; i < old.length && i < values.length; i++) {
			if (old[i] instanceof Table) {
				((Table) old[i]).clear();
				values[i] = old[i];
			}
		}
	}
}
