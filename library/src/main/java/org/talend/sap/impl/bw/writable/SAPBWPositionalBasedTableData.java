/*
 * Collects one row of field values at a time, each cut or right-padded with spaces to its field's
 * output length, and writes the row into a JCo table as one fixed-width string split over lines of
 * 255 characters. Typed setters format their value and pass it to setString, which stores it under
 * the field's position. appendRow and submit then flush the stored values through setRowData.
 * setFieldList, setFieldListSortedByPos, setTable and setFunction must be called before any
 * setter, since lookups, table writes and error messages read their state. submit hands the filled
 * table to SAPBWService and then clears it for the next batch.
 */
package org.talend.sap.impl.bw.writable;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWProtocolMessage;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.bw.ISAPInfoObjectField;

/**
 * SAP BW Positional Based Table Data.
 **/
public class SAPBWPositionalBasedTableData implements ISAPBWTableDataWritable {

    /**
     * Maximum number of characters placed in column 1 of a single table line; a longer row
     * continues on further lines.
     */
    private static final int LINE_CAPACITY = 255;
    /**
     * Each instance owns its formatters; DateFormat and NumberFormat are not thread-safe, so one
     * instance should not be used from several threads at once.
     */
    private final DateFormat DATE_FORMAT = SAPUtil.createDateFormat();
    private final DateFormat TIME_FORMAT = SAPUtil.createTimeFormat();
    private final NumberFormat CURRENCY_FORMAT = SAPBWUtil.createBigDecimalFormat();
    private final NumberFormat DOUBLE_FORMAT = SAPBWUtil.createDoubleFormat();

    private final SAPBWService bwService;
    private JCoFunction function;
    private JCoTable table;
    /**
     * Maps a field name to its index in fieldList, which is the columnIndex the int-based setters
     * take.
     */
    private Map<String, Integer> fieldIndex;
    private List<ISAPBWTableField> fieldList;
    private List<String> fieldNames;
    /**
     * Maps a field name to its position in the output record; this position, not the list index,
     * decides where the value lands in the concatenated row string.
     */
    private Map<String, Integer> fieldPosition;
    /**
     * Padded values of the row being built, keyed by field position; a TreeMap, so iteration runs
     * in ascending position order.
     */
    private final Map<Integer, String> values;
    private final StringBuilder valueBuilder;
    /**
     * Counts appendRow calls only.
     */
    private int rowCount;

    public SAPBWPositionalBasedTableData(SAPBWService bwService) {
        this.bwService = bwService;
        this.rowCount = 0;
        this.values = new TreeMap<>();
        this.valueBuilder = new StringBuilder(512);
    }

    /**
     * Flushes the values set so far as one row, then counts it; a call with no values set writes
     * nothing but still increments rowCount.
     */
    @Override
    public void appendRow() {
        setRowData();
        rowCount++;
    }

    /**
     * Returning early when no value was set since the last flush lets submit call this right after
     * appendRow without adding an empty row.
     */
    protected void setRowData() {
        if (values.isEmpty()) {
            return;
        }
        // Columns never set in this row are sent blank, so the later fields keep their slots
        for (int i = 0; i < fieldList.size(); i++) {
            values.putIfAbsent(fieldPosition.get(fieldNames.get(i)),
                    SAPBWUtil.rightPadWithSpaces("", ((ISAPInfoObjectField) fieldList.get(i)).getOutputLength()));
        }
        // Concatenate the padded values in order of their field position
        for (Map.Entry<Integer, String> entry : values.entrySet()) {
            valueBuilder.append(entry.getValue());
        }

        String value = valueBuilder.toString();
        // Distribute the data contained in the valueBuilder string over new table lines.
        int i = 0;
        // Example: a 600-character row becomes three lines of 255, 255 and 90 characters, and only
        // the first carries 'X' in column 0; a row of exactly 255 characters takes a single line
        // through the break.
        while (value.length() > 0) {
            table.appendRow();
            if (i == 0) {
                // Mark the first line of the row with 'X'
                table.setValue(0, "X");
            }
            if (value.length() <= LINE_CAPACITY) {
                table.setValue(1, value);
                break;
            }
            table.setValue(1, value.substring(0, LINE_CAPACITY));
            value = value.substring(LINE_CAPACITY);
            i++;
        }
        // Clearing both buffers makes the next row start empty; without it, values from this row
        // would carry into the next one.
        values.clear();
        valueBuilder.setLength(0); // reset string builder
    }

    /**
     * Positional data gives no protocol messages; calling this always throws.
     */
    @Override
    public List<ISAPBWProtocolMessage> getProtocol() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    /**
     * A null date sends a blank field; otherwise the field type picks the date or time format, and
     * any other type throws IllegalArgumentException rather than SAPException.
     */
    @Override
    public void setDate(int columnIndex, Date date) {
        if (date == null) {
            setString(columnIndex, "");
            return;
        }
        if (fieldList.get(columnIndex).getType() == SAPType.DATE) {
            setString(columnIndex, DATE_FORMAT.format(date));
        } else if (fieldList.get(columnIndex).getType() == SAPType.TIME) {
            setString(columnIndex, TIME_FORMAT.format(date));
        } else {
            throw new IllegalArgumentException("The column has neither type DATE or type TIME!");
        }
    }

    /**
     * fieldIndex.get returns null for an unknown name, and unboxing it to int throws
     * NullPointerException; the same holds for each name-based setter in this class.
     */
    @Override
    public void setDate(String fieldName, Date date) {
        int columnIndex = fieldIndex.get(fieldName);
        setDate(columnIndex, date);
    }

    /**
     * Example with output length 5: "ABCDEFG" is stored as "ABCDE" and "AB" as "AB   ", so each
     * value fills exactly its field's width. A second call for the same column within one row
     * replaces the earlier value.
     */
    @Override
    public void setString(int columnIndex, String value) {
        ISAPInfoObjectField field = (ISAPInfoObjectField) fieldList.get(columnIndex);
        int outputLength = field.getOutputLength();

        if (value.length() > outputLength) {
            value = value.substring(0, outputLength);
        }

        values.put(fieldPosition.get(fieldNames.get(columnIndex)),
                SAPBWUtil.rightPadWithSpaces(value, outputLength));
    }

    @Override
    public void setString(String fieldName, String value) {
        int columnIndex = fieldIndex.get(fieldName);
        setString(columnIndex, value);
    }

    /**
     * Calling setRowData first flushes values set since the last appendRow, so a row left without
     * a closing appendRow is still sent.
     */
    @Override
    public void submit() throws SAPException {
        setRowData(); // Prepare all data for submit
        bwService.submit(this);
        // The sent rows are removed, so a later submit sends only the rows appended after it
        table.clear();
    }

    public JCoFunction getFunction() {
        return function;
    }

    /**
     * Unlike the other numeric setters, a type mismatch here throws UnsupportedOperationException
     * instead of the SAPException from checkColumnType.
     */
    @Override
    public void setInteger(int columnIndex, int value) {
        if (fieldList.get(columnIndex).getType() == SAPType.INTEGER) {
            setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public void setInteger(String columnName, int value) {
        int columnIndex = fieldIndex.get(columnName);
        setInteger(columnIndex, value);
    }

    /**
     * Both this setter and setFloat require a DOUBLE field; the value goes through DOUBLE_FORMAT
     * before toNumericString.
     */
    @Override
    public void setDouble(int columnIndex, double value) throws SAPException {
        checkColumnType(fieldList.get(columnIndex), SAPType.DOUBLE);
        setString(columnIndex, SAPUtil.toNumericString(DOUBLE_FORMAT.format(value)));
    }

    @Override
    public void setDouble(String columnName, double value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setDouble(columnIndex, value);
    }

    /**
     * A null value takes the setNull path, so the column is sent blank before any type check
     * happens.
     */
    @Override
    public void setBigDecimal(int columnIndex, BigDecimal value) throws SAPException {
        if (value == null) {
            setNull(columnIndex);
            return;
        }
        checkColumnType(fieldList.get(columnIndex), SAPType.BIG_DECIMAL);
        setString(columnIndex, SAPUtil.toNumericString(CURRENCY_FORMAT.format(value)));
    }

    @Override
    public void setBigDecimal(String columnName, BigDecimal value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setBigDecimal(columnIndex, value);
    }

    /**
     * Stores the name-to-position map that setString and setRowData use to place each value; it
     * must be set before any value is set.
     */
    public void setFieldListSortedByPos(Map<String, Integer> mapFieldToIdx, List<ISAPBWTableField> fieldList) {
        this.fieldPosition = mapFieldToIdx;
    }

    public void setFieldList(List<ISAPBWTableField> fieldList) {
        this.fieldList = fieldList;
        // Initialize column index for names
        fieldIndex = new HashMap<>(fieldList.size(), 1);
        fieldNames = new ArrayList<>(fieldList.size());
        for (int i = 0; i < fieldList.size(); i++) {
            fieldIndex.put(fieldList.get(i).getName(), i);
            fieldNames.add(fieldList.get(i).getName());
        }
    }

    public void setFunction(JCoFunction function) {
        this.function = function;
    }

    public void setTable(JCoTable table) {
        this.table = table;
    }

    @Override
    public void setBigInteger(int columnIndex, BigInteger value) throws SAPException {
        if (value == null) {
            setNull(columnIndex);
            return;
        }
        checkColumnType(fieldList.get(columnIndex), SAPType.BIG_INTEGER);
        setString(columnIndex, SAPUtil.toNumericString(value.toString()));
    }

    @Override
    public void setBigInteger(String columnName, BigInteger value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setBigInteger(columnIndex, value);
    }

    @Override
    public void setByte(int columnIndex, byte value) throws SAPException {
        checkColumnType(fieldList.get(columnIndex), SAPType.BYTE);
        setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setByte(String columnName, byte value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setByte(columnIndex, value);
    }

    /**
     * Going through Float.toString keeps the decimal digits the float prints: 0.1f widened
     * directly to double is 0.10000000149011612, but through its string it becomes 0.1.
     */
    @Override
    public void setFloat(int columnIndex, float value) throws SAPException {
        checkColumnType(fieldList.get(columnIndex), SAPType.DOUBLE);
        setString(columnIndex,
                SAPUtil.toNumericString(DOUBLE_FORMAT.format(Double.valueOf(Float.valueOf(value).toString()))));
    }

    @Override
    public void setFloat(String columnName, float value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setFloat(columnIndex, value);
    }

    /**
     * A long value needs a BIG_INTEGER field; there is no separate long type.
     */
    @Override
    public void setLong(int columnIndex, long value) throws SAPException {
        checkColumnType(fieldList.get(columnIndex), SAPType.BIG_INTEGER);
        setString(columnIndex, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setLong(String columnName, long value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setLong(columnIndex, value);
    }

    @Override
    public void setNull(int columnIndex) {
        // Don't set a null value for the columnIndex, set empty string
        setString(columnIndex, "");
    }

    @Override
    public void setNull(String columnName) {
        int columnIndex = fieldIndex.get(columnName);
        setNull(columnIndex);
    }

    @Override
    public void setShort(int columnIndex, short value) throws SAPException {
        checkColumnType(fieldList.get(columnIndex), SAPType.SHORT);
        setString(columnIndex, String.valueOf(value));
    }

    @Override
    public void setShort(String columnName, short value) throws SAPException {
        int columnIndex = fieldIndex.get(columnName);
        setShort(columnIndex, value);
    }

    /**
     * actualType is the type implied by the setter that was called; it is compared by identity
     * with the field's declared type.
     */
    protected void checkColumnType(ISAPBWTableField fld, SAPType actualType) throws SAPException {
        if (fld.getType() != actualType) {
            throw newColumnTypeMismatchException(fld, actualType);
        }
    }

    /**
     * Error code and group are -1. The message names the field both ways, and reading
     * function.getName() requires setFunction to have been called.
     */
    protected SAPException newColumnTypeMismatchException(ISAPBWTableField fld, SAPType actualType) {
        return SAPException.newBuilder()
                .errorCode(-1)
                .errorGroup(-1)
                .errorMessage(
                        String.format("Column '%s' (%s) is not of type '%s' - the expected type is '%s'.",
                                fld.getNameForTalend(), fld.getName(), actualType.name(), fld.getType().name()))
                .bapiName(function.getName())
                .build();
    }

}
