/*
 * Collects rows for a table of an SAP JCo function as fixed-width character records and sends them
 * to the service in numbered packages. Callers first give the fields, offsets, row length and
 * package size, then call init, which allocates the row buffer and resets the counters. appendRow
 * opens each row. The typed setters check the column's SAPType, turn the value into text and copy
 * it into that column's span of the shared char buffer. The buffer goes into the JCo table only
 * when the next appendRow or submit runs. submit sets the packet number and last-packet flag on
 * the function's import parameters, hands this object to the service, then clears the table for
 * the next package.
 */
package org.talend.sap.impl.bw.writable;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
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

import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWProtocolMessage;
import org.talend.sap.model.bw.ISAPBWTableField;

public class SAPBWStringBasedTableData implements ISAPBWTableDataWritable {

    /**
     * Each instance makes its own date and time formats from SAPUtil, and setDate picks one of
     * them by the column's type.
     */
    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();

    private final SAPBWService bwService;
    private final JCoFunction function;
    /**
     * Receives the finished rows: each row goes into field 0 as the whole char buffer, and submit
     * clears the table after each package.
     */
    private final JCoTable data;

    private Map<String, ISAPBWTableField> fieldIndex;
    private List<ISAPBWTableField> fieldList;
    /**
     * Start position of each column inside row, by column name; offsetList holds the same by
     * column index, and each column spans getLength() chars from there.
     */
    private Map<String, Integer> offsetIndex;
    private List<Integer> offsetList;
    /**
     * Maximum number of rows per package: appendRow throws once the table holds this many, and
     * submit compares against it to set LASTPACKET.
     */
    private int packageSize;
    /**
     * Fixed-width buffer for the current row, rowLength chars long, allocated by init and reused
     * for every row.
     */
    private char[] row;
    /**
     * Counts the rows opened since init; submit does not reset it, so it counts across all
     * packages.
     */
    private int rowCount;
    private int rowLength;
    private String objectName;

    /**
     * Formats for BigDecimal and Double columns, by column index.
     */
    private DecimalFormat[] decimalFormats;

    private Map<String, DecimalFormat> decimalFormatIndex;
    
    /**
     * Value sent as PACKETNUMBER; init sets it to 1 and each completed submit adds one.
     */
    private int packageNumber;

    /**
     * Whether the current row is still to be copied into the table.
     */
    private boolean rowPending;

    /**
     * Only stores its arguments. setFields, setOffsets, setRowLength and setPackageSize must
     * follow, then init, before any row is written.
     */
    public SAPBWStringBasedTableData(final SAPBWService bwService, final JCoFunction function, final JCoTable data) {

        this.bwService = bwService;
        this.function = function;
        this.data = data;
    }

    /**
     * Allocates the buffer from the current rowLength, so setRowLength has to run first; if
     * rowLength is left at 0 the buffer is empty and every write into it fails.
     */
    public void init() {

        row = new char[rowLength];
        rowCount = 0;
        packageNumber = 1;
    }

    /**
     * Requires an exact match of the field's SAPType. Callers pass the type their Java value maps
     * to, so setFloat and setDouble both require DOUBLE, and setLong requires BIG_INTEGER.
     */
    protected void checkColumnType(final ISAPBWTableField field, final SAPType actualType) throws SAPException {

        if (field.getType() != actualType) {
            throw newColumnTypeException(field, actualType);
        }
    }

    /**
     * The message names the column both ways and gives the type the caller wrote and the type the
     * column has; the error code and group are -1 and the function's name is set as the BAPI name.
     */
    protected SAPException newColumnTypeException(final ISAPBWTableField field, final SAPType actualType) {

        return SAPException.newBuilder().errorCode(-1).errorGroup(-1)
        .errorMessage(String.format("Column '%s' (%s) is not of type '%s' - " + "the expected type is '%s'.",
            field.getNameForTalend(), field.getName(), actualType.name(), field.getType().name())).bapiName(function.getName()).build();
    }

    /**
     * The current row stays pending until the next appendRow or submit. The first call only opens
     * row 1, and each later call first copies the previous row, unless submitted, into the table.
     */
    public void appendRow() {

        if (rowPending) {
            data.appendRow();
            // setValue(0, row) puts the whole fixed-width buffer into the first field of the newly
            // appended table row.
            data.setValue(0, row);
            rowPending = false;
        }

        // This check runs after the previous row was copied, and rowCount is not raised when it
        // throws. With packageSize 100, the 101st call after a submit throws.
        if (data.getNumRows() == packageSize) {
            throw new RuntimeException("Package size reached, a submit is required!");
        }

        rowCount++;
        rowPending = true;

        // Blanks every position so values from the previous row do not carry over, since setters
        // only overwrite their own span.
        for (int i = 0; i < rowLength; i++) {
            row[i] = ' ';
        }
    }

    public List<ISAPBWProtocolMessage> getProtocol() {
        throw new UnsupportedOperationException();
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Rounds to the column's scale first, then formats with that column's DecimalFormat; with
     * scale 2, 2.345 becomes 2.35 and the text "2.35" goes to toNumericString. Null leaves the
     * column as it is.
     */
    public void setBigDecimal(final int columnIndex, BigDecimal value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.BIG_DECIMAL);

        value = value.setScale(field.getScale(), BigDecimal.ROUND_HALF_UP);
        setString(columnIndex, SAPUtil.toNumericString(decimalFormats[columnIndex].format(value)));
    }

    /**
     * Works like the index form, but takes the format from decimalFormatIndex, which setFields
     * keys by getName().
     */
    public void setBigDecimal(final String columnName, BigDecimal value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.BIG_DECIMAL);

        value = value.setScale(field.getScale(), BigDecimal.ROUND_HALF_UP);
        setString(columnName, SAPUtil.toNumericString(decimalFormatIndex.get(columnName).format(value)));
    }

    /**
     * Writes the plain decimal digits from toString() through toNumericString; nothing checks the
     * scale or length before setString cuts the text to the column length.
     */
    public void setBigInteger(final int columnIndex, final BigInteger value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.BIG_INTEGER);

        setString(columnIndex, SAPUtil.toNumericString(value.toString()));
    }

    public void setBigInteger(final String columnName, final BigInteger value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.BIG_INTEGER);

        setString(columnName, SAPUtil.toNumericString(value.toString()));
    }

    /**
     * Unlike the other numeric setters, this one passes the byte's text straight to setString
     * without toNumericString.
     */
    public void setByte(final int columnIndex, final byte value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.BYTE);

        setString(columnIndex, String.valueOf(value));
    }

    public void setByte(final String columnName, final byte value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.BYTE);

        setString(columnName, String.valueOf(value));
    }

    /**
     * Accepts DATE and TIME columns. For any other type, checkColumnType is called with DATE and
     * throws. A DATE column gets the date pattern of the value and a TIME column the time pattern.
     */
    public void setDate(final int columnIndex, final Date value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldList.get(columnIndex);

        if (field.getType() != SAPType.DATE && field.getType() != SAPType.TIME) {
            checkColumnType(field, SAPType.DATE);
        }

        if (field.getType() == SAPType.DATE) {
            setString(columnIndex, dateFormat.format(value));
        }
        else {
            setString(columnIndex, timeFormat.format(value));
        }
    }

    /**
     * Name-based form of the method above, with the same choice between DATE and TIME.
     */
    public void setDate(final String columnName, final Date value) throws SAPException {

        if (value == null) {
            return;
        }

        final ISAPBWTableField field = fieldIndex.get(columnName);

        if (field.getType() != SAPType.DATE && field.getType() != SAPType.TIME) {
            checkColumnType(field, SAPType.DATE);
        }

        if (field.getType() == SAPType.DATE) {
            setString(columnName, dateFormat.format(value));
        }
        else {
            setString(columnName, timeFormat.format(value));
        }
    }

    /**
     * Formats the double without setScale; the column's DecimalFormat rounds HALF_UP to the scale,
     * so with scale 1, 0.25 gives "0.3".
     */
    public void setDouble(final int columnIndex, final double value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.DOUBLE);
        setString(columnIndex, SAPUtil.toNumericString(decimalFormats[columnIndex].format(value)));
    }

    public void setDouble(final String columnName, final double value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.DOUBLE);

        setString(columnName, SAPUtil.toNumericString(decimalFormatIndex.get(columnName).format(value)));
    }

    /**
     * Floats go into DOUBLE columns. The float is widened to double before formatting, so the
     * rounding applies to its binary value, not to its printed form.
     */
    public void setFloat(final int columnIndex, final float value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.DOUBLE);

        setString(columnIndex, SAPUtil.toNumericString(decimalFormats[columnIndex].format(value)));
    }

    public void setFloat(final String columnName, final float value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.DOUBLE);

        setString(columnName, SAPUtil.toNumericString(decimalFormatIndex.get(columnName).format(value)));
    }

    /**
     * The plain decimal text of the int goes through toNumericString, then setString cuts it to
     * the column length.
     */
    public void setInteger(final int columnIndex, final int value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.INTEGER);

        setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setInteger(final String columnName, final int value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.INTEGER);

        setString(columnName, SAPUtil.toNumericString(String.valueOf(value)));
    }

    /**
     * A long can only go into a BIG_INTEGER column; checkColumnType rejects INTEGER columns.
     */
    public void setLong(final int columnIndex, final long value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.BIG_INTEGER);

        setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setLong(final String columnName, final long value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.BIG_INTEGER);

        setString(columnName, SAPUtil.toNumericString(String.valueOf(value)));
    }

    /**
     * Blanks the column's span without a type check; for example, offset 10 and length 4 clear
     * positions 10 to 13. Without this call the span still holds the spaces from appendRow, unless
     * the column was already set in the same row.
     */
    public void setNull(final int columnIndex) {

        int length = fieldList.get(columnIndex).getLength();
        int offset = offsetList.get(columnIndex);

        for (int i = offset; i < offset + length; i++) {
            row[i] = ' ';
        }
    }

    public void setNull(final String columnName) {

        int length = fieldIndex.get(columnName).getLength();
        int offset = offsetIndex.get(columnName);

        for (int i = offset; i < offset + length; i++) {
            row[i] = ' ';
        }
    }

    public void setShort(final int columnIndex, final short value) throws SAPException {

        final ISAPBWTableField field = fieldList.get(columnIndex);
        checkColumnType(field, SAPType.SHORT);

        setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    public void setShort(final String columnName, final short value) throws SAPException {

        final ISAPBWTableField field = fieldIndex.get(columnName);
        checkColumnType(field, SAPType.SHORT);

        setString(columnName, SAPUtil.toNumericString(String.valueOf(value)));
    }

    /**
     * Writes at most the column's length: with length 5, "ABCDEFG" stores "ABCDE". A shorter value
     * writes only its own chars from the offset, and the rest of the span keeps what the buffer
     * held. Null leaves the column untouched. No type is checked here, and every typed setter ends
     * in this method.
     */
    public void setString(final int columnIndex, final String value) throws SAPException {

        if (value == null) {
            return;
        }

        int offset = offsetList.get(columnIndex);
        int length = fieldList.get(columnIndex).getLength();
        length = Math.min(length, value.length());

        for (int i = 0; i < length; i++) {
            row[offset + i] = value.charAt(i);
        }
    }

    /**
     * Name-based twin of the method above, with offset and length looked up by column name.
     */
    public void setString(final String columnName, final String value) throws SAPException {

        if (value == null) {
            return;
        }

        int offset = offsetIndex.get(columnName);
        int length = fieldIndex.get(columnName).getLength();
        length = Math.min(length, value.length());

        for (int i = 0; i < length; i++) {
            row[offset + i] = value.charAt(i);
        }
    }

    /**
     * Keeps both field collections and prepares one DecimalFormat per BIG_DECIMAL or DOUBLE
     * column, indexed by position and by getName(); entries for other columns stay null. A
     * capacity equal to the field count with load factor 1 means the map never resizes.
     */
    public void setFields(final List<ISAPBWTableField> fieldList, final Map<String, ISAPBWTableField> fieldIndex) {

        this.fieldList = fieldList;
        this.fieldIndex = fieldIndex;

        decimalFormats = new DecimalFormat[fieldList.size()];

        decimalFormatIndex = new HashMap<>(fieldList.size(), 1);

        for (int i = 0; i < fieldList.size(); i++) {

            final SAPType type = fieldList.get(i).getType();

            if (type == SAPType.BIG_DECIMAL || type == SAPType.DOUBLE) {
                // US symbols force '.' as the decimal separator whatever the default locale is.
                // Fraction digits are fixed to the scale and integer digits capped at the field
                // length, and DecimalFormat drops leading integer digits beyond that cap.
                final DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
                df.setMinimumFractionDigits(fieldList.get(i).getScale());
                df.setMaximumFractionDigits(fieldList.get(i).getScale());
                df.setMaximumIntegerDigits(fieldList.get(i).getLength());
                df.setRoundingMode(RoundingMode.HALF_UP);
                decimalFormats[i] = df;
                decimalFormatIndex.put(fieldList.get(i).getName(), df);
            }
        }
    }

    public void setObjectName(final String objectName) {
        this.objectName = objectName;
    }

    /**
     * offsetList must follow the same index order as fieldList, and offsetIndex must use the same
     * names as fieldIndex.
     */
    public void setOffsets(final List<Integer> offsetList, final Map<String, Integer> offsetIndex) {

        this.offsetList = offsetList;
        this.offsetIndex = offsetIndex;
    }

    /**
     * The table's row count is compared with this value; with 0, the first appendRow already
     * throws.
     */
    public void setPackageSize(final int packageSize) {
        this.packageSize = packageSize;
    }

    public void setRowLength(final int rowLength) {
        this.rowLength = rowLength;
    }

    /**
     * Flushes a pending row first so that it belongs to this package. If bwService.submit throws,
     * the table is not cleared and packageNumber stays the same.
     */
    public void submit() throws SAPException {

        if (rowPending) {
            data.appendRow();
            data.setValue(0, row);
            rowPending = false;
        }

        final JCoParameterList importParameters = function.getImportParameterList();
        importParameters.setValue("PACKETNUMBER", packageNumber);
        // A package that is not full (an empty one included) is flagged last ('X'). With
        // packageSize 100, a package of 50 rows or of none gives 'X' and one of 100 rows gives ' '.
        importParameters.setValue("LASTPACKET", data.getNumRows() < packageSize ? 'X' : ' ');
        bwService.submit(this);
        data.clear();
        packageNumber++;
    }

    public JCoFunction getFunction() {
        return function;
    }

    public String getObjectName() {
        return objectName;
    }
}
