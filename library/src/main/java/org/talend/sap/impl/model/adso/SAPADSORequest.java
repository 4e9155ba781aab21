/*
 * Writes rows into an ADSO through a JCo function. The constructor loads the field metadata, maps
 * names to positions and prepares a number format for each decimal or double field. It then opens
 * a request through the service, which yields the TSN, and sizes a character buffer that spans
 * every field. Each set method formats its value and copies the text into the buffer at the
 * field's offset. appendRow writes the buffer into the current table row and starts a new one,
 * send writes the last row and ships the numbered package, and close ends the request through the
 * service.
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

public class SAPADSORequest implements ISAPADSORequest {

    private static final String MSG_FIELD_TYPE_CHECK = "Field '%s' is not of type '%s' - the actual type is '%s'.";
    private final SAPADSOService service;
    private final String name;
    private final List<ISAPADSOField> fields;
    /**
     * Maps a field name to its position in fields; if two fields share a name, the later one wins.
     */
    private final Map<String, Integer> fieldIndex;
    /**
     * Indexed by field position; entries stay null for fields that are neither BIG_DECIMAL nor
     * DOUBLE.
     */
    private final DecimalFormat[] decimalFormats;
    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();
    private final String tsn;
    private final JCoFunction function;
    private final JCoTable dataTable;
    /**
     * Fixed-width text of the row being built; every field is a slice of it.
     */
    private final char[] row;
    /**
     * Incremented before each send, so the first package sent is number 1.
     */
    private int packageNumber;

    public SAPADSORequest(final SAPADSOService service, final String name) throws SAPException {
        this.service = service;
        this.name = name;
        this.fields = service.getMetadataByName(name).getFields();
        // Build field index and create DecimalFormats
        fieldIndex = new HashMap<>();
        decimalFormats = new DecimalFormat[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            ISAPADSOField field = fields.get(i);
            fieldIndex.put(field.getName(), i);
            // The minimum fraction digits differ by internal type. With scale 2, DECF16 and DECF34
            // fields format 3.5 as "3.5", while other decimals are padded to "3.50". Integer
            // digits are capped at the field length.
            if (field.getType() == SAPType.BIG_DECIMAL || field.getType() == SAPType.DOUBLE) {
                boolean isFloatingPoint = field.getInternalType() == SAPInternalType.DECF16 || field.getInternalType() == SAPInternalType.DECF34;
                DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                df.setMinimumFractionDigits(isFloatingPoint ? 0 : field.getScale());
                df.setMaximumFractionDigits(field.getScale());
                df.setMaximumIntegerDigits(field.getLength());
                df.setRoundingMode(RoundingMode.HALF_UP);
                decimalFormats[i] = df;
            }
        }
        // The request is opened before the send function is fetched; both calls receive this
        // object, whose fields are already set.
        this.tsn = service.openRequest(this);
        this.function = service.getSendDataFunction(this);
        this.dataTable = function.getImportParameterList().getTable("DATA");
        ISAPADSOField lastField = fields.get(fields.size() - 1);
        // The row length is the end of the last field. For example, offset 40 and output length 10
        // give 50 characters. This assumes the last field in the list ends furthest right.
        this.row = new char[lastField.getOffset() + lastField.getOutputLength()];
    }

    /**
     * The first call finds the table empty and only blanks the buffer before adding a row. Later
     * calls first store the filled buffer in the current row. Values must therefore be set after
     * appendRow, because values set before it are blanked.
     */
    public void appendRow() {
        if (!dataTable.isEmpty()) {
            dataTable.setValue(0, row);
        }
        for (int i = 0; i < row.length; i++) {
            row[i] = ' ';
        }
        dataTable.appendRow();
    }

    protected void checkFieldType(ISAPADSOField field, SAPType expectedType) {
        if (field.getType() != expectedType) {
            throw new RuntimeException(String.format(MSG_FIELD_TYPE_CHECK, field.getName(), expectedType.name(), field.getType().name()));
        }
    }

    protected void checkFieldValueLength(ISAPADSOField field, String value) {
        // Only STRING fields are rejected for excess length; longer text for other types is cut to
        // the output length in setString.
        if (field.getType() == SAPType.STRING && value.length() > field.getOutputLength()) {
            throw new IllegalArgumentException(String.format("Value '%s' exceeds length %d of field with name '%s'", value, field.getOutputLength(), field.getName()));
        }
    }

    public void close() throws SAPException {
        // A null cause is passed to the service.
        service.closeRequest(this, null);
    }

    public void close(Exception closingCause) throws SAPException {
        service.closeRequest(this, closingCause);
    }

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

    public String getTSN() {
        return tsn;
    }

    /**
     * An empty table means nothing was appended since the last send, so nothing is sent. Otherwise
     * the buffer still pending is stored in the current row first.
     */
    public void send() throws SAPException {
        if (dataTable.isEmpty()) {
            return;
        }
        dataTable.setValue(0, row);
        packageNumber++;
        function.getImportParameterList().setValue("PACKETNUMBER", packageNumber);
        service.sendData(this, function);
        // Clearing the table makes the next appendRow take the empty-table branch, so a new
        // package starts with a fresh row.
        dataTable.clear();
    }

    /**
     * A null value leaves the field's slice as it is. With scale 2, 1.005 is rounded HALF_UP to
     * 1.01 and written as "1.01". The BCD branch also passes the text through
     * SAPUtil.toNumericString.
     */
    public void setBigDecimal(final int fieldIndex, final BigDecimal value) throws SAPException {
        if (value == null) {
            return;
        }
        ISAPADSOField field = fields.get(fieldIndex);
        checkFieldType(field, SAPType.BIG_DECIMAL);
        DecimalFormat df = decimalFormats[fieldIndex];
        if (field.getInternalType() == SAPInternalType.BCD) {
            BigDecimal valueWithScale = value.setScale(field.getScale(), RoundingMode.HALF_UP);
            setString(fieldIndex, SAPUtil.toNumericString(df.format(valueWithScale)));
        } else {
            setString(fieldIndex, df.format(value.setScale(field.getScale(), RoundingMode.HALF_UP)));
        }
    }

    public void setBigDecimal(final String fieldName, final BigDecimal value) throws SAPException {
        setBigDecimal(getFieldIndex(fieldName), value);
    }

    public void setBigInteger(final int fieldIndex, final BigInteger value) throws SAPException {
        if (value == null) {
            return;
        }
        // No type check is made; any field accepts the digits, subject to setString's length
        // rules.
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
        ISAPADSOField field = fields.get(fieldIndex);
        // Accepts DATE or TIME fields. For any other type, the DATE check throws, naming DATE as
        // the expected type.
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
        ISAPADSOField field = fields.get(fieldIndex);
        // The type check guarantees a DOUBLE field, which is one of the two types given a format
        // in the constructor.
        checkFieldType(field, SAPType.DOUBLE);
        DecimalFormat df = decimalFormats[fieldIndex];
        setString(fieldIndex, SAPUtil.toNumericString(df.format(value)));
    }

    public void setDouble(final String fieldName, final double value) throws SAPException {
        setDouble(getFieldIndex(fieldName), value);
    }

    public void setFloat(final int fieldIndex, final float value) throws SAPException {
        ISAPADSOField field = fields.get(fieldIndex);
        // A float may only go to a BIG_DECIMAL field and uses that field's decimal format.
        checkFieldType(field, SAPType.BIG_DECIMAL);
        DecimalFormat df = decimalFormats[fieldIndex];
        setString(fieldIndex, SAPUtil.toNumericString(df.format(value)));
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

    /**
     * Blanks the field's whole slice in the buffer, the same state that appendRow leaves it in.
     */
    public void setNull(final int fieldIndex) {
        ISAPADSOField field = fields.get(fieldIndex);
        int offset = field.getOffset();
        int length = field.getOutputLength();
        for (int i = 0; i < length; i++) {
            row[offset + i] = ' ';
        }
    }

    public void setNull(final String fieldName) {
        setNull(getFieldIndex(fieldName));
    }

    public void setShort(final int fieldIndex, final short value) throws SAPException {
        setString(fieldIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setShort(final String fieldName, final short value) throws SAPException {
        setShort(getFieldIndex(fieldName), value);
    }

    /**
     * Copies at most outputLength characters and leaves the rest of the slice untouched. For
     * example, "AB" in a 5-character field sets the first two positions only. A null value changes
     * nothing.
     */
    public void setString(final int fieldIndex, final String value) throws SAPException {
        if (value == null) {
            return;
        }
        ISAPADSOField field = fields.get(fieldIndex);
        checkFieldValueLength(field, value);
        int offset = field.getOffset();
        int length = Math.min(field.getOutputLength(), value.length());
        for (int i = 0; i < length; i++) {
            row[offset + i] = value.charAt(i);
        }
    }

    public void setString(final String fieldName, final String value) throws SAPException {
        setString(getFieldIndex(fieldName), value);
    }
}
