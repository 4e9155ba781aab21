/*
 * Gives typed access to the data part of the IDoc record the iterator currently points at. Offsets
 * count from MIN_RECORD_SIZE chars past the record start. Every getter reads through getString,
 * which clips to the record end, trims the text and maps a blank value to null; null is passed on
 * as a null result, or false for booleans. The numeric getters parse after
 * SAPUtil.fromNumericString, and the date and time getters use the object's own formats. Any parse
 * failure becomes a SAPException that names the value and the offset.
 */
package org.talend.sap.impl.idoc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.talend.sap.exception.SAPException;
import org.talend.sap.idoc.ISAPIDocData;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.idoc.record.SAPIDocDataRecord;

public class SAPIDocData implements ISAPIDocData {

    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();

    /**
     * Not copied: the getters read the iterator's start and end at call time, so moving the
     * iterator changes which record they see.
     */
    private final SAPIDocIterator iterator;

    public SAPIDocData(final SAPIDocIterator iterator) {
        this.iterator = iterator;
    }

    /**
     * A NumberFormatException from the BigDecimal constructor becomes a SAPException carrying the
     * value and the offset.
     */
    public BigDecimal getBigDecimal(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return new BigDecimal(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    public BigInteger getBigInteger(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return new BigInteger(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    /**
     * Reads exactly one character; a blank or a position past the data end gives false, otherwise
     * SAPUtil.isTrue decides.
     */
    public boolean getBoolean(final int offset) {

        final String value = getString(offset, 1);

        if (value == null) {
            return false;
        }

        return SAPUtil.isTrue(value);
    }

    public Byte getByte(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return Byte.valueOf(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    /**
     * Reads 8 characters. A blank value, or any offset above 992, gives null. Otherwise the
     * trimmed value must still be 8 long, so a value with leading or trailing blanks, or one
     * clipped at the record end, throws instead of being parsed.
     */
    public Date getDate(final int offset) throws SAPException {

        final String value = getString(offset, 8);

        if (value == null || offset > 992) {
            return null;
        }
        else if (value.length() != 8) {
            throw newParseException(value, offset, "The value must contain exactly 8 characters!");
        }

        try {
            return dateFormat.parse(value);
        }
        catch (final ParseException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    public Integer getInteger(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return Integer.valueOf(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    public Long getLong(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return Long.valueOf(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    public Short getShort(final int offset, final int length) throws SAPException {

        final String value = getString(offset, length);

        if (value == null) {
            return null;
        }

        try {
            return Short.valueOf(SAPUtil.fromNumericString(value));
        }
        catch (final NumberFormatException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    /**
     * Offsets count from the first character after the MIN_RECORD_SIZE prefix of the record. The
     * span is clipped to the data end: with a data part of 100 chars, offset 95 and length 10 read
     * 5 chars, and offset 100 gives null. Length 0, or text that trims to empty, also gives null.
     */
    public String getString(final int offset, final int length) {

        final int dataLength = iterator.end() - iterator.start() - SAPIDocDataRecord.MIN_RECORD_SIZE;

        if (offset >= dataLength || length == 0) {
            return null;
        }

        int _length = length;

        if (offset + _length > dataLength) {
            _length = dataLength - offset;
        }

        final int _offset = iterator.start() + SAPIDocDataRecord.MIN_RECORD_SIZE + offset;
        final String value = new String(iterator.array(), _offset, _length).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Follows the rules of getDate, with 6 characters, the time format and a cut-off for offsets
     * above 994.
     */
    public Date getTime(final int offset) throws SAPException {

        final String value = getString(offset, 6);

        if (value == null || offset > 994) {
            return null;
        }
        else if (value.length() != 6) {
            throw newParseException(value, offset, "The value must contain exactly 6 characters!");
        }

        try {
            return timeFormat.parse(value);
        }
        catch (final ParseException e) {
            throw newParseException(value, offset, e.getMessage());
        }
    }

    /**
     * The error code and group are -1, and no BAPI name is set.
     */
    protected SAPException newParseException(final String value, final int offset, final String message) {

        return SAPException.newBuilder().errorCode(-1).errorGroup(-1)
        .errorMessage(String.format("Value '%s' at offset '%d' could not be parsed: %s", value, offset, message)).build();
    }

    /**
     * Returns the data part of the current record untrimmed, blanks included.
     */
    @Override
    public String toString() {

        final char[] array = iterator.array();
        final int offset = iterator.start() + SAPIDocDataRecord.MIN_RECORD_SIZE;
        final int length = iterator.end() - iterator.start() - SAPIDocDataRecord.MIN_RECORD_SIZE;
        return new String(array, offset, length);
    }
}
