// Stand-in SAP system: conversions between Java values and the JCo field types (part of the JCo stand-in).
package sapsim;

import static com.sap.conn.jco.JCoMetaData.*;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;

import com.sap.conn.jco.JCoRuntimeException;

/**
 * Converts values to the stored form of a field type and back: CHAR, NUM, STRING as String; DATE, TIME as Date;
 * integer types as Integer; FLOAT as Double; BCD, DECF as BigDecimal; BYTE, XSTRING as byte[]. null is the initial
 * value.
 */
final class Values {

	private Values() {
	}

	static JCoRuntimeException conversionError(final Field field, final Object value, final Throwable cause) {
		return new JCoRuntimeException(JCoRuntimeException.JCO_ERROR_CONVERSION, "CONVERSION_ERROR", "Value '" + text(value)
				+ "' cannot be converted to the type of field " + field.name, cause);
	}

	private static String text(final Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
	}

	private static Date parse(final String pattern, final String text) throws ParseException {
		final SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		return format.parse(text);
	}

	private static String format(final String pattern, final Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	/** converts a value to the stored form of the field's type */
	static Object convert(final Field field, final Object value) {
		if (value == null) {
			return null;
		}
		try {
			switch (field.type) {
			case TYPE_CHAR: {
				String s = value instanceof Date ? format("yyyyMMdd", (Date) value) : text(value);
				if (field.length > 0 && s.length() > field.length) {
					s = s.substring(0, field.length);
				}
				return s.stripTrailing();
			}
			case TYPE_STRING:
				return text(value);
			case TYPE_NUM: {
				final String s = value instanceof Number ? String.valueOf(((Number) value).longValue()) : text(value).trim();
				if (!s.chars().allMatch(Character::isDigit)) {
					throw conversionError(field, value, null);
				}
				return s;
			}
			case TYPE_DATE:
			case TYPE_TIME:
				return toDate(field, value);
			case TYPE_INT:
			case TYPE_INT1:
			case TYPE_INT2:
				if (value instanceof Number) {
					return ((Number) value).intValue();
				}
				final String i = text(value).trim();
				return i.isEmpty() ? 0 : Integer.valueOf(new BigDecimal(i).intValueExact());
			case TYPE_FLOAT:
				if (value instanceof Number) {
					return ((Number) value).doubleValue();
				}
				final String d = text(value).trim();
				return d.isEmpty() ? 0d : Double.valueOf(d);
			case TYPE_BCD:
			case TYPE_DECF16:
			case TYPE_DECF34:
				if (value instanceof BigDecimal) {
					return value;
				}
				final String b = text(value).trim();
				return b.isEmpty() ? BigDecimal.ZERO : new BigDecimal(b);
			case TYPE_BYTE:
			case TYPE_XSTRING:
				if (value instanceof byte[]) {
					return value;
				}
				return HexFormat.of().parseHex(text(value).trim());
			default:
				throw conversionError(field, value, null);
			}
		} catch (final RuntimeException | ParseException e) {
			if (e instanceof JCoRuntimeException) {
				throw (JCoRuntimeException) e;
			}
			throw conversionError(field, value, e);
		}
	}

	private static Date toDate(final Field field, final Object value) throws ParseException {
		if (value instanceof Date) {
			return (Date) value;
		}
		final String s = text(value).trim();
		if (s.isEmpty() || s.chars().allMatch(c -> c == '0' || c == '-' || c == ':')) {
			return null;
		}
		if (field.type == TYPE_DATE) {
			return parse(s.length() == 8 ? "yyyyMMdd" : "yyyy-MM-dd", s);
		}
		return parse(s.length() == 6 ? "HHmmss" : "HH:mm:ss", s);
	}

	/** the value of a field as text (getString) */
	static String toText(final Field field, final Object value) {
		switch (field.type) {
		case TYPE_CHAR:
		case TYPE_STRING:
			return value == null ? "" : (String) value;
		case TYPE_NUM:
			return pad(value == null ? "" : (String) value, field.length, '0', true);
		case TYPE_DATE:
			return value == null ? null : format("yyyy-MM-dd", (Date) value);
		case TYPE_TIME:
			return value == null ? null : format("HH:mm:ss", (Date) value);
		case TYPE_BCD:
		case TYPE_DECF16:
		case TYPE_DECF34:
			final BigDecimal b = value == null ? BigDecimal.ZERO : (BigDecimal) value;
			return (field.decimals > 0 && b.scale() < field.decimals ? b.setScale(field.decimals) : b).toPlainString();
		case TYPE_BYTE:
		case TYPE_XSTRING:
			return value == null ? "" : HexFormat.of().withUpperCase().formatHex((byte[]) value);
		default:
			return value == null ? "0" : String.valueOf(value);
		}
	}

	/** the value of a field in XML (toXML) */
	static String toXML(final Field field, final Object value) {
		switch (field.type) {
		case TYPE_DATE:
			return value == null ? "0000-00-00" : toText(field, value);
		case TYPE_TIME:
			return value == null ? "00:00:00" : toText(field, value);
		case TYPE_BYTE:
		case TYPE_XSTRING:
			return value == null ? "" : Base64.getEncoder().encodeToString((byte[]) value);
		default:
			return toText(field, value);
		}
	}

	/** the value of a field in its full width (getCharArray) */
	static char[] toChars(final Field field, final Object value) {
		final String s;
		switch (field.type) {
		case TYPE_DATE:
			s = value == null ? "00000000" : format("yyyyMMdd", (Date) value);
			break;
		case TYPE_TIME:
			s = value == null ? "000000" : format("HHmmss", (Date) value);
			break;
		case TYPE_CHAR:
			s = pad(toText(field, value), field.length, ' ', false);
			break;
		default:
			s = toText(field, value);
		}
		return s.toCharArray();
	}

	/** the initial value as getValue gives it */
	static Object initial(final Field field) {
		switch (field.type) {
		case TYPE_CHAR:
		case TYPE_STRING:
		case TYPE_NUM:
			return toText(field, null);
		case TYPE_INT:
		case TYPE_INT1:
		case TYPE_INT2:
			return 0;
		case TYPE_FLOAT:
			return 0d;
		case TYPE_BCD:
		case TYPE_DECF16:
		case TYPE_DECF34:
			return BigDecimal.ZERO;
		case TYPE_BYTE:
		case TYPE_XSTRING:
			return new byte[0];
		default:
			return null;
		}
	}

	static int toInt(final Field field, final Object value) {
		final long number = toLong(field, value);
		if (number != (int) number) {
			throw conversionError(field, value, null);
		}
		return (int) number;
	}

	static long toLong(final Field field, final Object value) {
		if (value == null) {
			return 0;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Date || value instanceof byte[]) {
			throw conversionError(field, value, null);
		}
		final String s = toText(field, value).trim();
		try {
			return s.isEmpty() ? 0 : new BigDecimal(s).longValueExact();
		} catch (final RuntimeException e) {
			throw conversionError(field, value, e);
		}
	}

	static Date asDate(final Field field, final Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		try {
			final String s = text(value).trim();
			if (s.isEmpty() || s.chars().allMatch(c -> c == '0' || c == '-')) {
				return null;
			}
			return parse(s.length() == 8 ? "yyyyMMdd" : "yyyy-MM-dd", s);
		} catch (final ParseException e) {
			throw conversionError(field, value, e);
		}
	}

	private static String pad(final String s, final int length, final char c, final boolean left) {
		if (s.length() >= length) {
			return s;
		}
		final String padding = String.valueOf(c).repeat(length - s.length());
		return left ? padding + s : s + padding;
	}
}
