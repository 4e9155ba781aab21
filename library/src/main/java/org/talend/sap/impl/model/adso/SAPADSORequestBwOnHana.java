/*
 * Builds and sends ADSO rows for the BwOnHana variant, using the same row-buffer approach as
 * SAPADSORequest. Field metadata comes from getMetadataBwOnHana. A field named RECORDMODE is
 * hidden from callers: name lookups and caller indices skip it, and convertFieldIndex maps them
 * back to list positions. Rows go out through the IT_RFCDATA_STRING table with both string-length
 * parameters set to maxStringLength. No request is opened and close does nothing. The rowAppended
 * flag lets appendRow and send add the pending buffer as a table row only when one was started.
 */
package org.talend.sap.impl.model.adso;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.service.SAPADSOService;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.adso.ISAPADSOField;
import org.talend.sap.model.adso.ISAPADSORequest;

public class SAPADSORequestBwOnHana implements ISAPADSORequest {

    private static final String MSG_FIELD_TYPE_CHECK = "Field '%s' is not of type '%s' - the actual type is '%s'.";
    private final SAPADSOService service;
    private final String name;
    private final List<ISAPADSOField> fields;
    private final Map<String, Integer> fieldIndex;
    private final DecimalFormat[] decimalFormats;
    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();
    private final JCoFunction function;
    private final JCoTable dataTable;
    /**
     * Stays Integer.MAX_VALUE when there is no RECORDMODE field, so every index compares below it
     * and no index is shifted.
     */
    private int recordModeFieldIndex;
    private final char[] row;
    /**
     * True while the buffer holds a row that has not yet been added to the table.
     */
    private boolean rowAppended;

    public SAPADSORequestBwOnHana(SAPADSOService service, String name, int maxStringLength) throws SAPException {
        this.service = service;
        this.name = name;
        this.fields = service.getMetadataBwOnHana(name, false, maxStringLength).getFields();
        // Check if there is a field with the name RECORDMODE
        this.recordModeFieldIndex = Integer.MAX_VALUE;
        for (int i = 0; i < fields.size(); i++) {
            ISAPADSOField field = fields.get(i);
            // The match ignores case, and only the first RECORDMODE field is hidden.
            if (field.getName().equalsIgnoreCase("RECORDMODE")) {
                recordModeFieldIndex = i;
                break;
            }
        }

        // Build field index and create DecimalFormats
        fieldIndex = new HashMap<>();
        decimalFormats = new DecimalFormat[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            ISAPADSOField field = fields.get(i);
            if (i != recordModeFieldIndex) {
                // Fields after RECORDMODE move down by one. For fields A, RECORDMODE, B, name A
                // maps to 0 and B maps to 1.
                fieldIndex.put(field.getName(), i < recordModeFieldIndex ? i : i - 1);
            }
            // Only BIG_DECIMAL fields get a format here; doubles and floats are written from their
            // Java string form.
            if (field.getType() == SAPType.BIG_DECIMAL) {
                DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                df.setMinimumFractionDigits(field.getScale());
                df.setMaximumFractionDigits(field.getScale());
                // Integer digits are the length minus the scale, so length 10 with scale 3 allows
                // 7.
                df.setMaximumIntegerDigits(field.getLength() - field.getScale());
                df.setRoundingMode(RoundingMode.HALF_UP);
                decimalFormats[i] = df;
            }
        }

        this.function = service.getSendDataFunctionBwOnHana(name);
        this.dataTable = function.getImportParameterList().getTable("IT_RFCDATA_STRING");
        function.getImportParameterList().setValue("I_STRING_LENGTH", maxStringLength);
        function.getImportParameterList().setValue("I_SSTRING_LENGTH", maxStringLength);
        ISAPADSOField lastField = fields.get(fields.size() - 1);
        // The row ends where the last field ends in list order, which includes the hidden
        // RECORDMODE field if it comes last.
        row = new char[lastField.getOffset() + lastField.getOutputLength()];
    }

    public void appendRow() {
        // The first call, and the first after a send, only blanks the buffer. Otherwise the buffer
        // filled since the previous call is added as a table row first.
        if (rowAppended) {
            setRow();
        }
        for (int i = 0; i < row.length; i++) {
            row[i] = ' ';
        }
        // Marks the freshly blanked buffer as a pending row, so that send or the next appendRow
        // adds it to the table.
        rowAppended = true;
    }

    protected void checkFieldType(ISAPADSOField field, SAPType expectedType) {
        if (field.getType() != expectedType) {
            throw new RuntimeException(String.format(MSG_FIELD_TYPE_CHECK, field.getName(), expectedType.name(), field.getType().name()));
        }
    }

    protected void checkFieldValueLength(ISAPADSOField field, String value) {
        // Applies to every type, unlike SAPADSORequest, which checks only STRING fields. Because
        // of this, setString never truncates.
        if (value.length() > field.getOutputLength()) {
            throw new IllegalArgumentException(String.format("Value '%s' exceeds length %d of field with name '%s'", value, field.getOutputLength(), field.getName()));
        }
    }

    protected static void checkIntegerDigits(ISAPADSOField field, BigDecimal value) {
        // Integer digits are precision minus scale. For example, 12345.67 has 7 - 2 = 5, which a
        // field with length 6 and scale 2 (4 allowed) rejects. For 1E+3 it is 1 - (-3) = 4.
        if (value.precision() - value.scale() > field.getLength() - field.getScale()) {
            throw new IllegalArgumentException(String.format("Value '%s' exceeds maximum number of integer digits %d of field with name '%s'",
                                                                                                                                              value,
                                                                                                                                              field.getLength() - field.getScale(),
                                                                                                                                              field.getName()));
        }
    }

    protected int convertFieldIndex(int fieldIndex) {
        // Turns a caller index into a list position. With RECORDMODE at 1, caller index 1 becomes
        // 2, and caller index 0 stays 0.
        return fieldIndex >= recordModeFieldIndex ? fieldIndex + 1 : fieldIndex;
    }

    /**
     * No request was opened here, so there is nothing for the service to close.
     */
    public void close() throws SAPException {

    }

    public void close(Exception closingCause) throws SAPException {

    }

    protected ISAPADSOField getField(int fieldIndex) {
        return fields.get(convertFieldIndex(fieldIndex));
    }

    /**
     * Returns the caller-side index, which excludes RECORDMODE; getField converts it back.
     */
    protected int getFieldIndex(final String fieldName) {
        Integer index = fieldIndex.get(fieldName);
        if (index == null) {
            throw new IllegalArgumentException(String.format("ADSO '%s' has no field with name '%s'", name, fieldName));
        }
        return index;
    }

    public String getName() {
        return name;
    }

    public void send() throws SAPException {
        // Returns only when the table is empty and appendRow was not called since the last send.
        // Otherwise the current buffer is added as the last row before sending.
        if (dataTable.isEmpty() && !rowAppended) {
            return;
        }
        setRow();
        // The table holds every row added since the last send, including the one just stored by
        // setRow.
        service.sendDataBwOnHana(this, function);
        dataTable.clear();
        // Resetting the flag makes an immediate second send return without sending.
        rowAppended = false;
    }

    protected void setRow() {
        // The table's appendRow moves the cursor to the new row, so the value set next lands in
        // that row.
        dataTable.appendRow();
        dataTable.setValue(0, row);
    }

    public void setBigDecimal(final int fieldIndex, final BigDecimal value) throws SAPException {
        if (value == null) {
            return;
        }
        ISAPADSOField field = getField(fieldIndex);
        checkFieldType(field, SAPType.BIG_DECIMAL);
        // The formats are stored by list position, so the caller index is converted first.
        DecimalFormat df = decimalFormats[convertFieldIndex(fieldIndex)];
        if (field.getInternalType() == SAPInternalType.BCD) {
            // Too many integer digits are rejected before rounding. The value is then rounded
            // HALF_UP to the field scale, so 3.456 at scale 2 becomes "3.46".
            checkIntegerDigits(field, value);
            BigDecimal valueWithScale = value.setScale(field.getScale(), RoundingMode.HALF_UP);
            setString(fieldIndex, SAPUtil.toNumericString(df.format(valueWithScale)));
        } else {
            // DECF16 and DECF34 values are written with their own digits.
            setString(fieldIndex, SAPUtil.toNumericString(value.toPlainString()));
        }
    }

    public void setBigDecimal(final String fieldName, final BigDecimal value) throws SAPException {
        setBigDecimal(getFieldIndex(fieldName), value);
    }

    public void setBigInteger(final int fieldIndex, final BigInteger value) throws SAPException {
        if (value == null) {
            return;
        }
        // No type check is made; the digits go to any field, and setString rejects them if they
        // exceed its output length.
        setString(fieldIndex, SAPUtil.toNumericString(value.toString()));
    }

    public void setBigInteger(final String fieldName, final BigInteger value) throws SAPException {
        setBigInteger(getFieldIndex(fieldName), value);
    }

    public void setByte(final int fieldIndex, final byte value) throws SAPException {
        // Unlike the other integral setters, the text is not passed through
        // SAPUtil.toNumericString.
        setString(fieldIndex, String.valueOf(value));
    }

    public void setByte(final String fieldName, final byte value) throws SAPException {
        setByte(getFieldIndex(fieldName), value);
    }

    public void setDate(final int fieldIndex, final Date value) throws SAPException {
        if (value == null) {
            return;
        }
        ISAPADSOField field = getField(fieldIndex);
        if (field.getType() != SAPType.DATE && field.getType() != SAPType.TIME) {
            checkFieldType(field, SAPType.DATE);
        }
        if (field.getType() == SAPType.DATE) {
            setString(fieldIndex, dateFormat.format(value));
        } else {
            setString(fieldIndex, timeFormat.format(value));
        }
    }

    public void setDate(final String fieldName, final Date value) throws SAPException {
        setDate(getFieldIndex(fieldName), value);
    }

    public void setDouble(final int fieldIndex, final double value) throws SAPException {
        ISAPADSOField field = getField(fieldIndex);
        checkFieldType(field, SAPType.DOUBLE);
        // Double.toString gives "0.1" for 0.1 but "1.0E10" for 1e10; that text is what reaches
        // SAPUtil.toNumericString.
        String formattedValue = Double.valueOf(value).toString();
        setString(fieldIndex, SAPUtil.toNumericString(formattedValue));
    }

    public void setDouble(final String fieldName, final double value) throws SAPException {
        setDouble(getFieldIndex(fieldName), value);
    }

    public void setFloat(final int fieldIndex, final float value) throws SAPException {
        ISAPADSOField field = getField(fieldIndex);
        // A float may only go to a BIG_DECIMAL field, and it bypasses the decimal format and the
        // integer-digit check.
        checkFieldType(field, SAPType.BIG_DECIMAL);
        String formattedValue = Float.valueOf(value).toString();
        setString(fieldIndex, SAPUtil.toNumericString(formattedValue));
    }

    public void setFloat(String fieldName, float value) throws SAPException {
        setFloat(getFieldIndex(fieldName), value);
    }

    public void setInteger(final int fieldIndex, final int value) throws SAPException {
        setString(fieldIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setInteger(final String fieldName, final int value) throws SAPException {
        setInteger(getFieldIndex(fieldName), value);
    }

    public void setLong(final int fieldIndex, final long value) throws SAPException {
        setString(fieldIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setLong(final String fieldName, final long value) throws SAPException {
        setLong(getFieldIndex(fieldName), value);
    }

    public void setNull(final int fieldIndex) throws SAPException {
        // The caller index is converted, so the hidden RECORDMODE slice is never blanked by
        // callers.
        ISAPADSOField field = getField(fieldIndex);
        int offset = field.getOffset();
        int length = field.getOutputLength();
        for (int i = 0; i < length; i++) {
            row[offset + i] = ' ';
        }
    }

    public void setNull(final String fieldName) throws SAPException {
        setNull(getFieldIndex(fieldName));
    }

    public void setShort(final int fieldIndex, final short value) throws SAPException {
        setString(fieldIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setShort(final String fieldName, final short value) throws SAPException {
        setShort(getFieldIndex(fieldName), value);
    }

    public void setString(final int fieldIndex, final String value) throws SAPException {
        if (value == null) {
            return;
        }
        ISAPADSOField field = getField(fieldIndex);
        checkFieldValueLength(field, value);
        int offset = field.getOffset();
        // Because checkFieldValueLength has already rejected longer values, this always equals the
        // value's length.
        int length = field.getOutputLength() > value.length() ? value.length() : field.getOutputLength();
        for (int i = 0; i < length; i++) {
            row[offset + i] = value.charAt(i);
        }
    }

    public void setString(final String fieldName, final String value) throws SAPException {
        setString(getFieldIndex(fieldName), value);
    }
}
