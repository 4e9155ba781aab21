// Stand-in SAP system: the description of one field or parameter (part of the JCo stand-in's metadata).
package sapsim;

/**
 * A field of a record type or a parameter of a function module.
 */
public final class Field {

	/** the name */
	final String name;
	/** the JCo type (JCoMetaData.TYPE_*) */
	final int type;
	/** the length in characters (0: not fixed) */
	int length;
	/** the decimals */
	int decimals;
	/** the description */
	String description;
	/** the record type name of a structure or table */
	final String recordTypeName;
	/** the direction of a parameter: 'I'mport, 'E'xport, 'C'hanging, 'T'able, or 0 for a record field */
	final char direction;
	/** whether the parameter is optional */
	boolean optional;
	/** the default value of the parameter */
	String defaultValue;

	Field(final String name, final int type, final int length, final String recordTypeName, final char direction) {
		this.name = name;
		this.type = type;
		this.length = length;
		this.recordTypeName = recordTypeName;
		this.direction = direction;
	}

	Field copy(final char newDirection) {
		final Field copy = new Field(name, type, length, recordTypeName, newDirection);
		copy.decimals = decimals;
		copy.description = description;
		copy.optional = optional;
		copy.defaultValue = defaultValue;
		return copy;
	}
}
