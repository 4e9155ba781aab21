package org.talend.sap.exception;

/**
 * Used to indicate if an exception occurred while executing a SAP 
 * function module or related activity.
 */
public class SAPException extends Exception {

	// -- friends --------------------------------------------------------------
	
	/**
	 * The exception builder.
	 */
	public static class Builder {
		
		/**
		 * The exception is created when the builder is created. Each setter changes that same
		 * instance, and build() always returns it. A setter called after build() therefore changes
		 * an exception that has already been handed out.
		 */
		private final SAPException e = new SAPException();
		
		/**
		 * The constructor is private, so newBuilder() is the only way to get a builder.
		 */
		private Builder() {
			super();
		}
		
		/**
		 * Gets the exception instance.
		 * @return The exception instance, never <em>null</em>.
		 */
		public SAPException build() {
			// Nothing is checked or copied here. A field that was never set keeps its default:
			// null, 0 or '\0'.
			return e;
		}
		
		/**
		 * Sets the BAPI or RFC name which caused the exception.
		 * 
		 * @param bapiName The BAPI name.
		 * @return This builder instance.
		 */
		public Builder bapiName(String bapiName) {
			e.bapiName = bapiName;
			return this;
		}
		
		/**
		 * Sets the object name which caused the exception.
		 * 
		 * @param objectName The object name.
		 * @return This builder instance.
		 */
		public Builder objectName(String objectName) {
			e.objectName =objectName;
			return this;
		}		
		
		/**
		 * Sets the error code.
		 * 
		 * @param errorCode The error code.
		 * @return This builder instance.
		 * @see SAPException#ERROR_BAPI_CALL
		 * @see SAPException#ERROR_BAPI_FIELD_INVALID
		 * @see SAPException#ERROR_BAPI_NOT_AVAILABLE
		 */
		public Builder errorCode(int errorCode) {
			e.errorCode = errorCode;
			return this;
		}		

		/**
		 * Sets the error group.
		 * 
		 * @param errorGroup The error group.
		 * @return This builder instance.
		 */
		public Builder errorGroup(int errorGroup) {
			e.errorGroup = errorGroup;
			return this;
		}
		
		/**
		 * Sets the error key.
		 * 
		 * @param errorKey The error key.
		 * @return This builder instance.
		 */
		public Builder errorKey(String errorKey) {
			e.errorKey = errorKey;
			return this;
		}		
		
		/**
		 * Sets the error message.
		 * 
		 * @param errorMessage The error message.
		 * @return This builder instance.
		 */
		public Builder errorMessage(String errorMessage) {
			e.errorMessage = errorMessage;
			return this;
		}
		
		/**
		 * Sets the error message class.
		 * 
		 * @param errorMessageClass The error message class.
		 * @return This builder instance.
		 */
		public Builder errorMessageClass(String errorMessageClass) {
			e.errorMessageClass = errorMessageClass;
			return this;
		}
		
		/**
		 * Sets the error message number.
		 * 
		 * @param errorMessageNumber The error message number.
		 * @return This builder instance.
		 */
		public Builder errorMessageNumber(String errorMessageNumber) {
			e.errorMessageNumber = errorMessageNumber;
			return this;
		}		

		/**
		 * Sets the error message text.
		 * 
		 * @param errorMessageText The error message text.
		 * @return This builder instance.
		 */
		public Builder errorMessageText(String errorMessageText) {
			e.errorMessageText = errorMessageText;
			return this;
		}		
		
		/**
		 * Sets the error message type.
		 * 
		 * @param errorMessageType The error message type.
		 * @return This builder instance.
		 */
		public Builder errorMessageType(char errorMessageType) {
			e.errorMessageType = errorMessageType;
			return this;
		}		

		/**
		 * Sets the table name which caused the exception.
		 * 
		 * @param tableName The table name.
		 * @return This builder instance.
		 */		
		public Builder tableName(String tableName) {
			e.tableName = tableName;
			return this;
		}
		
	} // Builder
	
	// -- constants ------------------------------------------------------------

	private static final long serialVersionUID = 1L;
	
	/**
	 * ERROR_CONFIGURATION is 0, the default of an int field. An exception built without
	 * errorCode() therefore reports isConfigurationError() as true. Codes are grouped by tens:
	 * general 0-3, table 10s, BAPI 20s, IDoc 30s, BW 40s. These are compile-time constants, so
	 * callers copy the values into their own classes and must be recompiled if a value changes.
	 */
	public static final int ERROR_CONFIGURATION = 0;
	public static final int ERROR_COMMUNICATION = 1;
	public static final int ERROR_NOT_AUTHORIZED = 2;
	public static final int ERROR_TRANSACTION = 3;
	
	public static final int ERROR_TABLE_NOT_AVAILABLE = 10;
	public static final int ERROR_TABLE_FIELD_INVALID = 11;
	public static final int ERROR_TABLE_CONDITION_INVALID = 12;
	public static final int ERROR_TABLE_DATA_BUFFER_EXCEEDED = 13;
	
	public static final int ERROR_BAPI_NOT_AVAILABLE = 20;
	public static final int ERROR_BAPI_FIELD_INVALID = 21;
	public static final int ERROR_BAPI_CALL = 22;
	public static final int ERROR_BAPI_INPUT_MALFORMED = 23;
	
	public static final int ERROR_IDOC_TYPE_NOT_AVAILABLE = 30;
	public static final int ERROR_IDOC_TYPE_RELATION_INVALID = 31;
	
	public static final int ERROR_BW_CALL = 40;
	public static final int ERROR_BW_FIELD_INVALID = 41;
	
	// -- member attributes ----------------------------------------------------
	
	private int errorCode;
	private String bapiName;
	private String objectName;
	private String tableName;
	/**
	 * Nothing links errorGroup to errorCode. Each is set independently, and none of the is...
	 * tests read errorGroup.
	 */
	private int errorGroup;
	private String errorKey;
	private String errorMessage;
	private String errorMessageClass;
	private String errorMessageNumber;
	private String errorMessageText; 
	/**
	 * This field defaults to '\0'. toString() treats that value as unset because '\0' is an ISO
	 * control character.
	 */
	private char errorMessageType;

	// -- construction ---------------------------------------------------------
	
	public static Builder newBuilder() {
		// The constructor is package-private, so outside this package an instance can only be made
		// through this method.
		return new Builder();
	}	

	/**
	 * Constructor.
	 */
	SAPException() {
		// No message is passed to Throwable, so getMessage() returns null. The SAP message is kept
		// in errorMessage instead.
		super();
	}
	
	// -- public methods -------------------------------------------------------
	
	/**
	 * Gets the function name which caused the exception.
	 *
	 * @return The function name, possibly <em>null</em>.
	 * @see #setBapiName(String)
	 */
	public String getBapiName() {
		return bapiName;
	}
	
	/**
	 * Gets the object name which caused the exception.
	 * 
	 * @return The object name, possibly <em>null</em>.
	 */
	public String getObjectName() {
		return objectName;
	}

	/**
	 * Gets the SAP error code. Default is {@code ERROR_CONFIGURATION}.
	 * 
	 * @return The error code.
	 * @see #setErrorCode(int)
	 */
	public int getErrorCode() {
		return errorCode;
	}	
	
	/**
	 * Gets the SAP error group.
	 * 
	 * @return The error group.
	 */
	public int getErrorGroup() {
		return errorGroup;
	}
	
	/**
	 * Gets the optional error key.
	 * 
	 * @return The optional error key, possibly <em>null</em>.
	 */
	public String getErrorKey() {
		return errorKey;		
	}
	
	/**
	 * Gets the SAP error message.
	 * 
	 * @return The SAP error message.
	 * @see #getErrorCode()
	 * @see #getErrorGroup()
	 * @see #getErrorKey()
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Gets the error message class. Possibly <em>null</em>.
	 * 
	 * @return The error message class.
	 * @see #getErrorMessage()
	 */
	public String getErrorMessageClass() {
		return errorMessageClass;
	}
	
	/**
	 * Gets the error message number. Possibly <em>null</em>.
	 * 
	 * @return The error message number.
	 * @see #getErrorMessage()
	 */
	public String getErrorMessageNumber() {
		return errorMessageNumber;
	}

	/**
	 * Gets the error message text. Possibly <em>null</em>.
	 * 
	 * @return The error message text.
	 * @see #getErrorMessage()
	 */
	public String getErrorMessageText() {
		return errorMessageText;
	}

	/**
	 * Gets the error message type.
	 * 
	 * @return The error message type.
	 * @see #getErrorMessage()
	 */
	public char getErrorMessageType() {
		return errorMessageType;
	}

	/**
	 * Gets table name which caused this exception.
	 *
	 * @return The table name, possibly <em>null</em>.
	 * @see #setTableName(String)
	 */
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * Tests if there was an error calling a BAPI.
	 *
	 * @return {@code true} if BAPI could not be called.
	 */
	public boolean isBapiCallError() {
		// Each is... test compares errorCode alone. Codes that have no test here can only be
		// checked through getErrorCode().
		return errorCode == ERROR_BAPI_CALL;
	}	
	
	/**
	 * Tests if a BAPI or RFC field is invalid.
	 *
	 * @return {@code true} if a BAPI or RFC field is invalid.
	 */
	public boolean isBapiFieldInvalid() {
		return errorCode == ERROR_BAPI_FIELD_INVALID;
	}
	
	/**
	 * Tests if a BAPI or RFC is not available.
	 *
	 * @return {@code true} if a BAPI or RFC is not available.
	 */
	public boolean isBapiNotAvailable() {
		return errorCode == ERROR_BAPI_NOT_AVAILABLE;
	}

	/**
	 * Tests if there was an communication error.
	 *
	 * @return {@code true} if there was an communication error.
	 */
	public boolean isCommunicationError() {
		return errorCode == ERROR_COMMUNICATION;
	}	
	
	/**
	 * Tests if there was an configuration error.
	 *
	 * @return {@code true} if there was an configuration error.
	 */
	public boolean isConfigurationError() {
		return errorCode == ERROR_CONFIGURATION;
	}
	
	/**
	 * Tests if a table condition is invalid.
	 *
	 * @return {@code true} if a table condition is invalid.
	 */
	public boolean isTableConditionInvalid() {
		return errorCode == ERROR_TABLE_CONDITION_INVALID;
	}

	/**
	 * Tests if a table field is invalid.
	 *
	 * @return {@code true} if a table field is invalid.
	 */
	public boolean isTableFieldInvalid() {
		return errorCode == ERROR_TABLE_FIELD_INVALID;
	}
	
	/**
	 * Tests if a table is not available.
	 *
	 * @return {@code true} if a table is not available.
	 */
	public boolean isTableNotAvailable() {
		return errorCode == ERROR_TABLE_NOT_AVAILABLE;
	}
	
	/**
	 * Tests if the connection user is not authorized.
	 *
	 * @return {@code true} if the connection user is not authorized.
	 */
	public boolean isUserNotAuthorized() {
		return errorCode == ERROR_NOT_AUTHORIZED;
	}
	
	/**
	 * Sets the BAPI/RFM name which caused the exception.
	 * 
	 * @param bapiName The BAPI/RFM name.
	 */
	void setBapiName(String bapiName) {
		// These package-private setters allow changes inside this package without the builder.
		// They write the same fields that the builder writes.
		this.bapiName = bapiName;
	}
	
	/**
	 * Sets the SAP error code.
	 * 
	 * @param errorCode The error code.
	 * @see #getErrorCode()
	 */
	void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}	
	
	/**
	 * Sets table name which caused the exception.
	 * 
	 * @param tableName The table name.
	 */
	void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// 512 is only the starting capacity. The builder grows if the text is longer.
		StringBuilder sb = new StringBuilder(512);
		sb.append(getClass().getSimpleName());
		sb.append("@");
		// Exception does not override hashCode(), so this is the identity hash, written the same
		// way as in Object.toString().
		sb.append(Integer.toHexString(hashCode()));
		sb.append(" [\n");
		// The first line starts with three spaces so that it lines up with the later lines, which
		// start with two spaces and a comma.
		sb.append("   errorCode=");
		sb.append(errorCode);
		sb.append("\n");
		sb.append("  ,errorGroup=");
		sb.append(errorGroup);
		sb.append("\n");
		// errorKey and errorMessage are always printed, so an unset value appears as "null". The
		// optional fields below are left out when they are null.
		sb.append("  ,errorKey=");
		sb.append(errorKey);
		sb.append("\n");
		sb.append("  ,errorMessage=");
		sb.append(errorMessage);
		sb.append("\n");		
		if (errorMessageClass != null) {
			sb.append("  ,errorMessageClass=");
			sb.append(errorMessageClass);
			sb.append("\n");
		}		
		if (errorMessageNumber != null) {
			sb.append("  ,errorMessageNumber=");
			sb.append(errorMessageNumber);
			sb.append("\n");
		}
		if (errorMessageText != null) {
			sb.append("  ,errorMessageText=");
			sb.append(errorMessageText);
			sb.append("\n");
		}
		// A blank, the default '\0' and any other control character are all treated as no type, so
		// the line is left out.
		if ((errorMessageType != ' ') && !Character.isISOControl(errorMessageType)) {
			sb.append("  ,errorMessageType=");
			sb.append(errorMessageType);
			sb.append("\n");
		}		
		if (bapiName != null) {
			sb.append("  ,bapiName=");
			sb.append(bapiName);
			sb.append("\n");
		}
		if (objectName != null) {
			sb.append("  ,objectName=");
			sb.append(objectName);
			sb.append("\n");
		}
		if (tableName != null) {
			sb.append("  ,tableName=");
			sb.append(tableName);
			sb.append("\n");
		}
		sb.append("]");
		return sb.toString();
	}
	
}
