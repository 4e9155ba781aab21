// Stand-in for SAP JCo: the unchecked exception of JCo (conversion errors, unknown fields, bad configuration).
package com.sap.conn.jco;

/**
 * An unchecked JCo failure, with group and key.
 */
public class JCoRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** the group of a value that cannot be converted */
	public static final int JCO_ERROR_CONVERSION = 122;
	/** the group of an unknown field */
	public static final int JCO_ERROR_FIELD_NOT_FOUND = 127;

	/** the group */
	private final int group;
	/** the key */
	private final String key;

	public JCoRuntimeException(final int group, final String key, final String message) {
		super(message);
		this.group = group;
		this.key = key;
	}

	public JCoRuntimeException(final int group, final String key, final String message, final Throwable cause) {
		super(message, cause);
		this.group = group;
		this.key = key;
	}

	public int getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}
}
