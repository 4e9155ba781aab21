// Stand-in for SAP JCo: the checked exception of JCo calls.
package com.sap.conn.jco;

/**
 * A failed JCo call: the group tells the kind of failure; an ABAP exception has a key, an ABAP message has class,
 * number, text and type.
 */
public class JCoException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the group of an ABAP exception raised by a function module */
	public static final int JCO_ERROR_ABAP_EXCEPTION = 101;
	/** the group of a failed or refused connection */
	public static final int JCO_ERROR_COMMUNICATION = 102;
	/** the group of a failed logon */
	public static final int JCO_ERROR_LOGON_FAILURE = 103;
	/** the group of a system failure or ABAP message in the SAP system */
	public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
	/** the group of a configuration error */
	public static final int JCO_ERROR_CONFIGURATION = 106;
	/** the group of an unknown function module */
	public static final int JCO_ERROR_FUNCTION_NOT_FOUND = 123;

	/** the group */
	private final int group;
	/** the key */
	private final String key;
	/** the message class */
	private final String messageClass;
	/** the message number */
	private final String messageNumber;
	/** the message type */
	private final char messageType;

	public JCoException(final int group, final String message) {
		this(group, null, message, null, ' ', null);
	}

	public JCoException(final int group, final String key, final String message) {
		this(group, key, message, null, ' ', null);
	}

	public JCoException(final int group, final String key, final String message, final String messageClass,
			final char messageType, final String messageNumber) {
		super(message);
		this.group = group;
		this.key = key != null ? key : defaultKey(group);
		this.messageClass = messageClass;
		this.messageNumber = messageNumber;
		this.messageType = messageType;
	}

	static String defaultKey(final int group) {
		switch (group) {
		case JCO_ERROR_COMMUNICATION:
			return "JCO_ERROR_COMMUNICATION";
		case JCO_ERROR_LOGON_FAILURE:
			return "JCO_ERROR_LOGON_FAILURE";
		case JCO_ERROR_SYSTEM_FAILURE:
			return "JCO_ERROR_SYSTEM_FAILURE";
		case JCO_ERROR_FUNCTION_NOT_FOUND:
			return "JCO_ERROR_FUNCTION_NOT_FOUND";
		default:
			return "JCO_ERROR_" + group;
		}
	}

	public int getGroup() {
		return group;
	}

	public String getKey() {
		return key;
	}

	public String getMessageClass() {
		return messageClass;
	}

	public String getMessageNumber() {
		return messageNumber;
	}

	public String getMessageText() {
		return getMessage();
	}

	public char getMessageType() {
		return messageType;
	}
}
