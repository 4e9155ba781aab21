// Stand-in SAP system: a record type (structure or table line type), declared by whoever plays SAP.
package sapsim;

import com.sap.conn.jco.JCoRecordMetaData;

/**
 * A record type. Declared with {@link SAPSystem#recordType(String)} and the builder methods here; a record whose type
 * is not declared gets its fields on first use.
 */
public final class RecordMeta extends Meta implements JCoRecordMetaData {

	RecordMeta(final String name) {
		super(name);
	}

	/** adds a field of a JCo type (JCoMetaData.TYPE_*) and length in characters */
	public RecordMeta field(final String fieldName, final int type, final int length) {
		add(new Field(fieldName, type, length, null, (char) 0));
		return this;
	}

	/** adds a field with decimals (BCD, DECF) */
	public RecordMeta field(final String fieldName, final int type, final int length, final int decimals) {
		field(fieldName, type, length);
		last().decimals = decimals;
		return this;
	}

	/** adds a structure field of the record type */
	public RecordMeta structure(final String fieldName, final String recordTypeName) {
		add(new Field(fieldName, TYPE_STRUCTURE, 0, recordTypeName, (char) 0));
		return this;
	}

	/** adds a table field of the line type */
	public RecordMeta table(final String fieldName, final String recordTypeName) {
		add(new Field(fieldName, TYPE_TABLE, 0, recordTypeName, (char) 0));
		return this;
	}

	/** sets the description of the field added last */
	public RecordMeta description(final String description) {
		last().description = description;
		return this;
	}

	@Override
	int addUndeclared(final String fieldName, final int type, final int length, final String recordTypeName) {
		return add(new Field(fieldName, type, length, recordTypeName, (char) 0));
	}

	synchronized RecordMeta copy() {
		final RecordMeta copy = new RecordMeta(name);
		fields.forEach(f -> copy.add(f.copy((char) 0)));
		return copy;
	}
}
