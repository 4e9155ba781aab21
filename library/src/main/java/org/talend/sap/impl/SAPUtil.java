package org.talend.sap.impl;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoMetaData;
import com.sap.conn.jco.JCoRuntimeException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPTableType;
import org.talend.sap.model.SAPType;

/**
 * Helper class for the SAP package.
 */
public class SAPUtil {

	/** the field type mapping */
	private static final Map<String, SAPType> FIELD_TYPE_MAPPING;
	/** the internal field type mapping */
	private static final Map<String, SAPInternalType> INTERNAL_TYPE_MAPPING;

	/** the parameter type mapping */
	private static final Map<Integer, SAPType> PARAMETER_TYPE_MAPPING;
	/** the table type mapping */
	private static final Map<String, SAPTableType> TABLE_TYPE_MAPPING;
	/** the SAP type to XSD type mapping */
	private static final Map<SAPType, String> XSD_TYPE_MAPPING;

	static {
		// Keys are single-character type codes, and the lookup is case-sensitive, so "a" and "A"
		// are different codes.
		FIELD_TYPE_MAPPING = new HashMap<>(12, 1f);
		FIELD_TYPE_MAPPING.put("a", SAPType.BIG_DECIMAL);
		FIELD_TYPE_MAPPING.put("e", SAPType.BIG_DECIMAL);
		FIELD_TYPE_MAPPING.put("P", SAPType.BIG_DECIMAL);
		FIELD_TYPE_MAPPING.put("N", SAPType.BIG_INTEGER);
		FIELD_TYPE_MAPPING.put("b", SAPType.BYTE);
		FIELD_TYPE_MAPPING.put("D", SAPType.DATE);
		FIELD_TYPE_MAPPING.put("F", SAPType.DOUBLE);
		FIELD_TYPE_MAPPING.put("I", SAPType.INTEGER);
		FIELD_TYPE_MAPPING.put("X", SAPType.RAW);
		FIELD_TYPE_MAPPING.put("s", SAPType.SHORT);
		FIELD_TYPE_MAPPING.put("C", SAPType.STRING);
		FIELD_TYPE_MAPPING.put("g", SAPType.STRING);
		FIELD_TYPE_MAPPING.put("T", SAPType.TIME);

		// The same type codes; codes without an internal type of their own give null.
		INTERNAL_TYPE_MAPPING = new HashMap<>(5, 1f);
		INTERNAL_TYPE_MAPPING.put("P", SAPInternalType.BCD);
		INTERNAL_TYPE_MAPPING.put("C", SAPInternalType.CHAR);
		INTERNAL_TYPE_MAPPING.put("a", SAPInternalType.DECF16);
		INTERNAL_TYPE_MAPPING.put("e", SAPInternalType.DECF34);
		INTERNAL_TYPE_MAPPING.put("g", SAPInternalType.STRING);

		// Several JCo types share a target: BYTE and XSTRING both map to RAW, and BCD, DECF16 and
		// DECF34 all map to BIG_DECIMAL.
		PARAMETER_TYPE_MAPPING = new HashMap<>(14, 1f);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_BCD, SAPType.BIG_DECIMAL);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_BYTE, SAPType.RAW);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_CHAR, SAPType.STRING);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_DATE, SAPType.DATE);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_DECF16, SAPType.BIG_DECIMAL);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_DECF34, SAPType.BIG_DECIMAL);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_FLOAT, SAPType.DOUBLE);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_INT, SAPType.INTEGER);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_INT1, SAPType.BYTE);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_INT2, SAPType.SHORT);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_NUM, SAPType.BIG_INTEGER);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_STRING, SAPType.STRING);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_TIME, SAPType.TIME);
		PARAMETER_TYPE_MAPPING.put(JCoMetaData.TYPE_XSTRING, SAPType.RAW);

		TABLE_TYPE_MAPPING = new HashMap<>(6, 1f);
		TABLE_TYPE_MAPPING.put("APPEND", SAPTableType.APPEND_STRUCTURE);
		TABLE_TYPE_MAPPING.put("CLUSTER", SAPTableType.CLUSTER);
		TABLE_TYPE_MAPPING.put("POOL", SAPTableType.POOL);
		TABLE_TYPE_MAPPING.put("INTTAB", SAPTableType.STRUCTURE);
		TABLE_TYPE_MAPPING.put("TRANSP", SAPTableType.TRANSPARENT);
		TABLE_TYPE_MAPPING.put("VIEW", SAPTableType.VIEW);

		XSD_TYPE_MAPPING = new EnumMap<>(SAPType.class);
		XSD_TYPE_MAPPING.put(SAPType.BIG_DECIMAL, "xs:decimal");
		XSD_TYPE_MAPPING.put(SAPType.BIG_INTEGER, "xs:long");
		// xs:unsignedByte covers 0 to 255.
		XSD_TYPE_MAPPING.put(SAPType.BYTE, "xs:unsignedByte");
		XSD_TYPE_MAPPING.put(SAPType.DATE, "xs:date");
		XSD_TYPE_MAPPING.put(SAPType.DOUBLE, "xs:double");
		XSD_TYPE_MAPPING.put(SAPType.INTEGER, "xs:integer");
		XSD_TYPE_MAPPING.put(SAPType.RAW, "xs:base64Binary");
		XSD_TYPE_MAPPING.put(SAPType.SHORT, "xs:short");
		XSD_TYPE_MAPPING.put(SAPType.STRING, "xs:string");
		XSD_TYPE_MAPPING.put(SAPType.TIME, "xs:time");
	}

	/**
	 * Create formatter for a SAP date object.
	 *
	 * @return the formatter
	 */
	public static DateFormat createDateFormat() {
		// A new instance is returned on every call because SimpleDateFormat is not thread-safe.
		// The pattern is eight digits: year, month, day.
		return new SimpleDateFormat("yyyyMMdd");
	}

	/**
	 * Creates the SAP exception builder.
	 *
	 * @param e
	 *            the exception
	 * @return the builder instance
	 */
	public static SAPException.Builder createExceptionBuilder(final JCoException e) {
		return SAPException.newBuilder() //
				.errorGroup(e.getGroup()) //
				.errorKey(e.getKey()) //
				.errorMessage(e.getMessage()) //
				.errorMessageClass(e.getMessageClass()) //
				.errorMessageNumber(e.getMessageNumber()) //
				.errorMessageText(e.getMessageText()) //
				.errorMessageType(e.getMessageType());
	}

	/**
	 * Creates the SAP exception builder.
	 *
	 * @param e
	 *            the exception
	 * @return the builder instance
	 */
	public static SAPException.Builder createExceptionBuilder(final JCoRuntimeException e) {
		// This variant carries only group, key and message; the message fields of the checked
		// exception are not available here.
		return SAPException.newBuilder() //
				.errorGroup(e.getGroup()) //
				.errorKey(e.getKey()) //
				.errorMessage(e.getMessage());
	}

	/**
	 * Create formatter for a SAP time object.
	 *
	 * @return the formatter
	 */
	public static DateFormat createTimeFormat() {
		return new SimpleDateFormat("HHmmss");
	}

	/**
	 * Extract the data of a field from the given work area.
	 *
	 * @param wa
	 *            the work area
	 * @param fieldName
	 *            the field name
	 * @param offsetIndex
	 *            the index of field offsets
	 * @param lengthIndex
	 *            the index of field lengths
	 * @return the data of the field
	 */
	public static String extractFieldData(final String wa, final String fieldName, final Map<String, Integer> offsetIndex, final Map<String, Integer> lengthIndex) {
		// Both indexes must contain fieldName. A missing entry unboxes null and throws
		// NullPointerException.
		return extractFieldData(wa, offsetIndex.get(fieldName), lengthIndex.get(fieldName));
	}

	/**
	 * Extract the data of a field from the given work area.
	 *
	 * @param wa
	 *            the work area
	 * @param fieldName
	 *            the field name
	 * @param offsetIndex
	 *            the index of field offsets
	 * @param lengthIndex
	 *            the index of field lengths
	 * @param trim
	 *            whether the data is trimmed
	 * @return the data of the field
	 */
	public static String extractFieldData(final String wa, final String fieldName, final Map<String, Integer> offsetIndex, final Map<String, Integer> lengthIndex, final boolean trim) {
		return extractFieldData(wa, offsetIndex.get(fieldName), lengthIndex.get(fieldName), trim);
	}

	/**
	 * Extract the data of a field from the given work area.
	 *
	 * @param wa
	 *            the work area
	 * @param offset
	 *            the offset of field
	 * @param length
	 *            the length of field
	 * @return the data of the field
	 */
	public static String extractFieldData(final String wa, final int offset, final int length) {
		return extractFieldData(wa, offset, length, true);
	}

	/**
	 * Extract the data of a field from the given work area.
	 *
	 * @param wa
	 *            the work area
	 * @param offset
	 *            the offset of field
	 * @param length
	 *            the length of field
	 * @param trim
	 *            whether the data is trimmed
	 * @return the data of the field
	 */
	public static String extractFieldData(final String wa, final int offset, final int length, final boolean trim) {
		// An offset equal to the length yields an empty string, and an offset beyond it yields
		// null.
		if (offset > wa.length()) {
			return null;
		}

		// The length is clipped to the end of the work area and the result is trimmed if asked. For
		// example, wa "AB  CD", offset 4 and length 5 give substring(4, 6), which is "CD".
		return trimOrKeep(wa.substring(offset, offset + (offset + length > wa.length() ? wa.length() - offset : length)), trim);
	}

	/**
	 * Gets the field type of SAP types.
	 *
	 * @param value
	 *            the type value
	 * @return the field type
	 */
	public static SAPType getFieldType(final String value) {
		return FIELD_TYPE_MAPPING.get(value);
	}

	/**
	 * Gets the field type of SAP types.
	 *
	 * @param value
	 *            the type value
	 * @param length
	 *            the length of the field
	 * @return the field type
	 */
	public static SAPType getFieldType(final String value, final Integer length) {
		// value must be a known code, or the switch on null throws NullPointerException. length
		// must not be null for BYTE and BIG_INTEGER.
		final SAPType type = getFieldType(value);

		switch (type) {
		case BYTE:
			return length > 2 ? SAPType.SHORT : type;
		case BIG_INTEGER:
			// Fewer than 10 digits always fit in an int (max 2147483647). Length 9 gives INTEGER;
			// length 10 stays BIG_INTEGER.
			return length < 10 ? SAPType.INTEGER : type;
		default:
			return type;

		}
	}

	/**
	 * Gets the internal type of SAP types.
	 *
	 * @param value
	 *            the type value
	 * @return the internal type, or null if the type has none of its own
	 */
	public static SAPInternalType getInternalFieldType(final String value) {
		return INTERNAL_TYPE_MAPPING.get(value);
	}

	/**
	 * Gets the parameter type of SAP types.
	 *
	 * @param jcoType
	 *            the JCO type of the parameter
	 * @return the parameter type
	 */
	public static SAPType getParameterType(final int jcoType) {
		return PARAMETER_TYPE_MAPPING.get(jcoType);
	}

	/**
	 * Gets the name under which the line of a table without named fields is written.
	 *
	 * @return the name of the table line
	 */
	public static String getTableParameterDefaultName() {
		return "TABLE_LINE";
	}

	/**
	 * Gets the table type.
	 *
	 * @param value
	 *            the type value
	 * @return the table type
	 */
	public static SAPTableType getTableType(final String value) {
		return TABLE_TYPE_MAPPING.get(value);
	}

	/**
	 * Maps the jcoType to the corresponding xsd type.
	 *
	 * @param jcoType
	 *            the jcoType
	 * @return the corresponding xsd type
	 */
	public static String getXsdType(final int jcoType) {
		final SAPType type = getParameterType(jcoType);

		// An unknown JCo type yields null.
		return type != null ? XSD_TYPE_MAPPING.get(type) : null;
	}

	/**
	 * Determines whether the given exception is caused by a condition text which is too long.
	 *
	 * @param e
	 *            the exception
	 * @return true if the condition text is too long, otherwise false
	 */
	public static boolean isConditionTooLong(final JCoException e) {
		// Matches only group 104 together with message number 341, which is compared as text.
		return e.getGroup() == JCoException.JCO_ERROR_SYSTEM_FAILURE && "341".equals(e.getMessageNumber());
	}

	/**
	 * Determines whether the given value is an empty date, in the internal form (00000000) or in the
	 * formatted form (0000-00-00).
	 *
	 * @param value
	 *            the value
	 * @return true if the value is an empty date, otherwise false
	 */
	public static boolean isEmptyDate(final String value) {
		return isEmptyDateOrTime(value) || isInvalidDate(value);
	}

	/**
	 * Determines whether the given value is an empty date or time.
	 *
	 * @param value
	 *            the value
	 * @return true if the value is an empty date or time, otherwise false
	 */
	public static boolean isEmptyDateOrTime(final String value) {
		// "00000000" and "000000" give true. An empty string also gives true, and null throws.
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) != '0') {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determines whether the given value is an invalid SAP date.
	 *
	 * @param value
	 *            the value
	 * @return true if the value is an invalid date, otherwise false
	 */
	public static boolean isInvalidDate(final String value) {
		// Only this exact formatted form matches; "00000000" does not.
		return "0000-00-00".equals(value);
	}

	/**
	 * Determines whether the given value is an invalid SAP time.
	 *
	 * @param value
	 *            the value
	 * @return true if the value is an invalid time, otherwise false
	 */
	public static boolean isInvalidTime(final String value) {
		return "00:00:00".equals(value);
	}

	/**
	 * Determines whether the given partner release is 7.40 or newer, e.g. 740 or 750; releases are
	 * three characters, so they compare as text.
	 *
	 * @param release
	 *            the partner release
	 * @return true if the release is 7.40 or newer, false if it is older or unknown
	 */
	public static boolean isPartnerReleaseGreaterThan74(final String release) {
		return release != null && release.compareTo("740") >= 0;
	}

	/**
	 * Determines whether the given value is <em>X</em> or <em>1</em>.
	 *
	 * @param value
	 *            the value
	 * @return true if the given value is <em>X</em> or <em>1</em>
	 */
	public static boolean isTrue(final String value) {
		// The comparison is exact and case-sensitive, so "x" and " X" give false.
		return "X".equals(value) || "1".equals(value);
	}

	/**
	 * Replaces the namespace character which is not allowed in SAP by the given name.
	 *
	 * @param name
	 *            the name
	 * @return the name with replaced namespace to avoid an error by SAP
	 */
	public static String replaceNamespace(final String name) {
		// For example, "/ABC/TABLE" becomes "_-ABC_-TABLE". A name that already contains "_-" does
		// not survive a round trip through resolveNamespace.
		return name.replace("/", "_-");
	}

	/**
	 * Resolves the replaced namespace character to the original one.
	 *
	 * @param name
	 *            the replaced namespace
	 * @return the resolved namespace
	 */
	public static String resolveNamespace(final String name) {
		return name.replace("_-", "/");
	}

	/**
	 * Converts a SAP numeric string with a trailing minus sign into a string with a leading minus sign.
	 *
	 * @param value
	 *            the string
	 * @return converted string
	 */
	public static String fromNumericString(final String value) {
		// For example, "123-" becomes "-123". An empty string throws
		// StringIndexOutOfBoundsException.
		if (value.charAt(value.length() - 1) == '-') {
			return new StringBuilder(value.length()).append('-').append(value.substring(0, value.length() - 1)).toString();
		}
		return value;
	}

	/**
	 * Converts a boolean into the SAP form: <em>X</em> for true, blank for false.
	 *
	 * @param value
	 *            the boolean
	 * @return the SAP form
	 */
	public static String toBooleanString(final boolean value) {
		return value ? "X" : " ";
	}

	/**
	 * Trims the given value if asked, else keeps it as it is.
	 *
	 * @param value
	 *            the value
	 * @param trim
	 *            whether to trim
	 * @return the trimmed or kept value
	 */
	public static String trimOrKeep(final String value, final boolean trim) {
		return trim ? value.trim() : value;
	}

	/**
	 * Converts a numeric string into the SAP form: commas become dots and a leading minus sign is moved to the end.
	 *
	 * @param value
	 *            the string
	 * @return converted string
	 */
	public static String toNumericString(String value) {
		// For example, "-1,5" becomes "1.5-". Every comma is replaced, and an empty string throws
		// at charAt(0).
		if (value.contains(",")) {
			value = value.replace(",", ".");
		}

		if (value.charAt(0) == '-') {
			return new StringBuilder(value.length()).append(value.substring(1, value.length())).append("-").toString();
		}
		return value;
	}

	/**
	 * Creates a new instance of {@code SAPUtil}.
	 */
	private SAPUtil() {
		super();
	}
}
