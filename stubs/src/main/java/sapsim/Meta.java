// Stand-in SAP system: metadata of a record or parameter list, growing when undeclared fields are used.
package sapsim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;

/**
 * The ordered fields of a record type or parameter list.
 */
public abstract class Meta implements JCoMetaData {

	/** the name */
	final String name;
	/** the fields in order */
	final List<Field> fields = new ArrayList<>();
	/** the field indexes by name */
	private final Map<String, Integer> indexes = new HashMap<>();

	Meta(final String name) {
		this.name = name;
	}

	synchronized int add(final Field field) {
		final Integer known = indexes.get(field.name);
		if (known != null) {
			return known;
		}
		fields.add(field);
		indexes.put(field.name, fields.size() - 1);
		return fields.size() - 1;
	}

	synchronized int indexOf(final String fieldName) {
		final Integer index = indexes.get(fieldName);
		return index == null ? -1 : index;
	}

	synchronized Field field(final int index) {
		if (index < 0 || index >= fields.size()) {
			throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "FIELD_NOT_FOUND",
					"Field index " + index + " is out of range in " + name);
		}
		return fields.get(index);
	}

	Field field(final String fieldName) {
		final int index = indexOf(fieldName);
		if (index < 0) {
			throw new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_FIELD_NOT_FOUND, "FIELD_NOT_FOUND",
					"Field " + fieldName + " does not exist in " + name);
		}
		return field(index);
	}

	/** the last declared field, for the builders */
	synchronized Field last() {
		return fields.get(fields.size() - 1);
	}

	/** adds a field that is used but was not declared */
	abstract int addUndeclared(String fieldName, int type, int length, String recordTypeName);

	@Override
	public String getName() {
		return name;
	}

	@Override
	public synchronized int getFieldCount() {
		return fields.size();
	}

	@Override
	public String getName(final int index) {
		return field(index).name;
	}

	@Override
	public int getType(final int index) {
		return field(index).type;
	}

	@Override
	public int getType(final String fieldName) {
		return field(fieldName).type;
	}

	@Override
	public int getLength(final int index) {
		return field(index).length;
	}

	@Override
	public int getDecimals(final int index) {
		return field(index).decimals;
	}

	@Override
	public String getDescription(final int index) {
		return field(index).description;
	}

	@Override
	public String getRecordTypeName(final int index) {
		return field(index).recordTypeName;
	}

	@Override
	public boolean hasField(final String fieldName) {
		return indexOf(fieldName) >= 0;
	}

	@Override
	public boolean isStructure(final int index) {
		return field(index).type == TYPE_STRUCTURE;
	}

	@Override
	public boolean isStructure(final String fieldName) {
		return field(fieldName).type == TYPE_STRUCTURE;
	}

	@Override
	public boolean isTable(final int index) {
		return field(index).type == TYPE_TABLE;
	}

	@Override
	public boolean isTable(final String fieldName) {
		return field(fieldName).type == TYPE_TABLE;
	}

	@Override
	public String toString() {
		return name + fields.stream().map(f -> f.name).toList();
	}
}
