// Stand-in SAP system: a record of typed fields, the base of the JCo stand-in's parameter lists, structures and tables.
package sapsim;

import static com.sap.conn.jco.JCoMetaData.*;

import java.util.Arrays;
import java.util.Date;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRecord;
import com.sap.conn.jco.JCoRuntimeException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

/**
 * Typed fields by name or index. A field that the metadata does not hold is added on first use: with the type of
 * the value set, as CHAR when read, as a structure or table of a record type of its own name.
 */
public abstract class Record implements JCoRecord {

	/** the system that resolves record type names (may be null) */
	final SAPSystem system;
	/** the metadata */
	final Meta meta;

	Record(final SAPSystem system, final Meta meta) {
		this.system = system;
		this.meta = meta;
	}

	/** the values of the current row */
	abstract Object[] data();

	/** replaces the values of the current row (after growing) */
	abstract void data(Object[] values);

	Object raw(final int index) {
		final Object[] values = data();
		return index < values.length ? values[index] : null;
	}

	void store(final int index, final Object value) {
		Object[] values = data();
		if (index >= values.length) {
			values = Arrays.copyOf(values, Math.max(index + 1, meta.getFieldCount()));
			data(values);
		}
		values[index] = value;
	}

	/** the index of a field, added with the given type when undeclared */
	int index(final String name, final int type, final int length) {
		// A name the metadata does not hold gets a new field here instead of an error, so getters
		// and setters on any name succeed; SAP JCo instead throws a JCoRuntimeException (field not
		// found) for a name its metadata lacks. The type passed in only matters for such a new
		// field: a structure or table field gets a record type of the field's own name.
		final int index = meta.indexOf(name);
		return index >= 0 ? index : meta.addUndeclared(name, type, length, type == TYPE_STRUCTURE || type == TYPE_TABLE
				? name : null);
	}

	static int typeOf(final Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return TYPE_INT;
		}
		if (value instanceof Number) {
			return value instanceof Double || value instanceof Float ? TYPE_FLOAT : TYPE_BCD;
		}
		if (value instanceof Date) {
			return TYPE_DATE;
		}
		if (value instanceof byte[]) {
			return TYPE_XSTRING;
		}
		if (value instanceof JCoTable) {
			return TYPE_TABLE;
		}
		return value instanceof JCoStructure ? TYPE_STRUCTURE : value instanceof String ? TYPE_STRING : TYPE_CHAR;
	}

	void set(final int index, final Object value) {
		final Field field = meta.field(index);
		if (field.type == TYPE_STRUCTURE || field.type == TYPE_TABLE) {
			if (!(value instanceof Record)) {
				throw Values.conversionError(field, value, null);
			}
			SAPSystem.copy((Record) value, (Record) nested(index));
		} else {
			store(index, Values.convert(field, value));
		}
	}

	/** the structure or table of a field, created when first used */
	Object nested(final int index) {
		final Field field = meta.field(index);
		Object value = raw(index);
		if (value == null) {
			if (field.type != TYPE_STRUCTURE && field.type != TYPE_TABLE) {
				throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR", "Field "
						+ field.name + " is neither a structure nor a table");
			}
			final RecordMeta type = system == null ? null : system.recordMeta(field.recordTypeName);
			final RecordMeta copy = type != null ? type.copy() : new RecordMeta(field.recordTypeName);
			value = field.type == TYPE_STRUCTURE ? new Structure(system, copy) : new Table(system, copy);
			store(index, value);
		}
		return value;
	}

	@Override
	public JCoMetaData getMetaData() {
		return meta;
	}

	@Override
	public Object getValue(final String name) {
		final int index = index(name, TYPE_CHAR, 0);
		final Field field = meta.field(index);
		if (field.type == TYPE_STRUCTURE || field.type == TYPE_TABLE) {
			return nested(index);
		}
		final Object value = raw(index);
		return value != null ? value : Values.initial(field);
	}

	@Override
	public String getString(final String name) {
		return getString(index(name, TYPE_CHAR, 0));
	}

	@Override
	public String getString(final int index) {
		final Field field = meta.field(index);
		if (field.type == TYPE_STRUCTURE || field.type == TYPE_TABLE) {
			return ((Record) nested(index)).toXML();
		}
		return Values.toText(field, raw(index));
	}

	@Override
	public int getInt(final String name) {
		final int index = index(name, TYPE_INT, 0);
		return Values.toInt(meta.field(index), raw(index));
	}

	@Override
	public long getLong(final String name) {
		final int index = index(name, TYPE_BCD, 0);
		return Values.toLong(meta.field(index), raw(index));
	}

	@Override
	public short getShort(final String name) {
		final int index = index(name, TYPE_INT2, 0);
		final int value = Values.toInt(meta.field(index), raw(index));
		if (value != (short) value) {
			throw Values.conversionError(meta.field(index), value, null);
		}
		return (short) value;
	}

	@Override
	public char getChar(final String name) {
		final String value = getString(name);
		return value == null || value.isEmpty() ? ' ' : value.charAt(0);
	}

	@Override
	public char[] getCharArray(final String name) {
		return getCharArray(index(name, TYPE_CHAR, 0));
	}

	@Override
	public char[] getCharArray(final int index) {
		return Values.toChars(meta.field(index), raw(index));
	}

	@Override
	public Date getDate(final String name) {
		final int index = index(name, TYPE_DATE, 0);
		return Values.asDate(meta.field(index), raw(index));
	}

	@Override
	public JCoStructure getStructure(final String name) {
		final Object value = nested(index(name, TYPE_STRUCTURE, 0));
		if (!(value instanceof JCoStructure)) {
			throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR", "Field " + name
					+ " is not a structure");
		}
		return (JCoStructure) value;
	}

	@Override
	public JCoTable getTable(final String name) {
		final Object value = nested(index(name, TYPE_TABLE, 0));
		if (!(value instanceof JCoTable)) {
			throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR", "Field " + name
					+ " is not a table");
		}
		return (JCoTable) value;
	}

	@Override
	public boolean isInitialized(final String name) {
		final int index = meta.indexOf(name);
		return index >= 0 && raw(index) != null;
	}

	@Override
	public String toXML(final String name) {
		final int index = index(name, TYPE_CHAR, 0);
		final Field field = meta.field(index);
		if (field.type == TYPE_STRUCTURE || field.type == TYPE_TABLE) {
			return ((Record) nested(index)).toXML();
		}
		return Values.toXML(field, raw(index));
	}

	@Override
	public String toXML() {
		final StringBuilder xml = new StringBuilder();
		appendXML(xml, meta.getName());
		return xml.toString();
	}

	void appendXML(final StringBuilder xml, final String tag) {
		xml.append('<').append(tag).append('>');
		appendFields(xml);
		xml.append("</").append(tag).append('>');
	}

	void appendFields(final StringBuilder xml) {
		for (int i = 0; i < meta.getFieldCount(); i++) {
			final Field field = meta.field(i);
			if (raw(i) instanceof Record) {
				((Record) raw(i)).appendXML(xml, field.name);
			} else if (raw(i) != null) {
				xml.append('<').append(field.name).append('>');
				xml.append(Values.toXML(field, raw(i)).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
				xml.append("</").append(field.name).append('>');
			}
		}
	}

	@Override
	public void setValue(final String name, final Object value) {
		set(index(name, typeOf(value), 0), value);
	}

	@Override
	public void setValue(final String name, final String value) {
		set(index(name, TYPE_CHAR, 0), value);
	}

	@Override
	public void setValue(final String name, final char value) {
		set(index(name, TYPE_CHAR, 0), String.valueOf(value));
	}

	@Override
	public void setValue(final String name, final int value) {
		set(index(name, TYPE_INT, 0), value);
	}

	@Override
	public void setValue(final String name, final char[] value) {
		set(index(name, TYPE_CHAR, 0), value);
	}

	@Override
	public void setValue(final String name, final char[] value, final int offset, final int length) {
		set(index(name, TYPE_CHAR, 0), new String(value, offset, length));
	}

	@Override
	public void setValue(final String name, final byte[] value) {
		set(index(name, TYPE_XSTRING, 0), value);
	}

	@Override
	public void setValue(final String name, final Date value) {
		set(index(name, TYPE_DATE, 0), value);
	}

	@Override
	public void setValue(final int index, final Object value) {
		set(index, value);
	}

	@Override
	public void setValue(final int index, final String value) {
		set(index, value);
	}

	@Override
	public void setValue(final int index, final char[] value) {
		set(index, value);
	}

	@Override
	public void setValue(final int index, final int value) {
		set(index, value);
	}

	@Override
	public String toString() {
		return toXML();
	}
}
