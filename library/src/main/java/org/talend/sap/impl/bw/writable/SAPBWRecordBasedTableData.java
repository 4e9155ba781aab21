/*
 * Writes field values into a JCo table as one line per field, each line carrying the current
 * record number in column 0, the field name in column 1 and the value in column 2. Callers call
 * appendRow to start a record and then the typed setters. Each setter first appends the line
 * through nextField, then checks the field type and fills the value. Name-based setters resolve
 * technical names through getColumnIndex. setFieldList, setTable and setFunction must be called
 * first; submit passes the table to SAPBWService and clears it, and the protocol list comes from
 * outside through setProtocol.
 */
package org.talend.sap.impl.bw.writable;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.bw.ISAPBWTableDataWritable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWProtocolMessage;
import org.talend.sap.model.bw.ISAPBWTableField;

/**
 * SAP BW Record-Based Table Data.
 **/
public class SAPBWRecordBasedTableData implements ISAPBWTableDataWritable {

    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();
    private final SAPBWService bwService;
    private JCoFunction function;
    private JCoTable table;
    /**
     * Index of the current record. Starting at -1 makes the first appendRow yield 0, so a setter
     * called before any appendRow writes -1 as the record number.
     */
    private int recordNumber;
    /**
     * Keyed by technical name, while fieldNames holds getName values, so name lookup and the name
     * written to column 1 use different names.
     */
    private Map<String, Integer> fieldIndex;
    private List<ISAPBWTableField> fieldList;
    private List<String> fieldNames;
    /**
     * Returned exactly as given to setProtocol; null until it is set.
     */
    private List<ISAPBWProtocolMessage> protocol;

    public SAPBWRecordBasedTableData(SAPBWService bwService) {
        this.bwService = bwService;
        this.recordNumber = -1;
    }

    /**
     * Starts a new record by advancing the number only; nothing is written to the table until a
     * setter runs.
     */
    @Override
    public void appendRow() {
        recordNumber++;
    }

    protected void checkColumnType(ISAPBWTableField fld, SAPType actualType) throws SAPException {
        if (fld.getType() != actualType) {
            throw newColumnTypeException(fld, actualType);
        }
    }

    protected SAPException newColumnTypeException(ISAPBWTableField fld, SAPType actualType) {
        return SAPException.newBuilder()
                .errorCode(-1)
                .errorGroup(-1)
                .errorMessage(
                        String.format("Column '%s' (%s) is not of type '%s' - the expected type is '%s'.",
                                fld.getNameForTalend(), fld.getName(), actualType.name(), fld.getType().name()))
                .bapiName(function.getName())
                .build();
    }

    /**
     * The given name passes through SAPBWUtil.removeLeadingZero before lookup, so it must match a
     * technical name after that step. An unknown name throws SAPException.
     */
    protected int getColumnIndex(String columnName) throws SAPException {
        Integer idx = fieldIndex.get(SAPBWUtil.removeLeadingZero(columnName));
        if (idx == null) {
            throw SAPException.newBuilder()
                    .errorCode(-1)
                    .errorGroup(-1)
                    .errorMessage(String.format("Column '%s' does not exist!", columnName))
                    .bapiName(function.getName())
                    .build();
        }
        return idx;
    }

    /**
     * fieldList may hold null placeholders (see setFieldList). Such a column throws here, and
     * since its fieldNames entry is also null, the message shows 'null' as the name.
     */
    protected ISAPBWTableField getField(int columnIndex) {
        ISAPBWTableField fld = fieldList.get(columnIndex);
        if (fld == null) {
            throw new RuntimeException(String.format("Field '%s' with index %d is not defined", fieldNames
                    .get(columnIndex),
                    columnIndex));
        }
        return fld;
    }

    public JCoFunction getFunction() {
        return function;
    }

    @Override
    public List<ISAPBWProtocolMessage> getProtocol() {
        return protocol;
    }

    /**
     * Example: after three appendRow calls recordNumber is 2 and this returns 3. recordNumber is
     * never reset, so the count includes rows already submitted.
     */
    @Override
    public int getRowCount() {
        return recordNumber + 1;
    }

    /**
     * Only the upper bound is checked: with 4 fields, index 4 throws SAPException. Column 0 gets
     * recordNumber and column 1 the field's name from fieldNames.
     */
    private void nextField(int columnIndex) throws SAPException {
        if (columnIndex > fieldList.size() - 1) {
            throw SAPException.newBuilder()
                    .errorCode(-1)
                    .errorGroup(-1)
                    .errorMessage(String.format("Column with index %d does not exist!", columnIndex))
                    .bapiName(function.getName())
                    .build();
        }
        table.appendRow();
        table.setValue(0, recordNumber);
        table.setValue(1, fieldNames.get(columnIndex));
    }

    /**
     * For a null value, the line stays with column 2 unset, which is how empty fields are sent;
     * the same holds for the other object setters and setNull.
     */
    @Override
    public void setBigDecimal(int columnIndex, BigDecimal value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.BIG_DECIMAL);
        if (value != null) {
            table.setValue(2, SAPUtil.toNumericString(value.toString()));
        }
    }

    @Override
    public void setBigDecimal(String columnName, BigDecimal value) throws SAPException {
        setBigDecimal(getColumnIndex(columnName), value);
    }

    @Override
    public void setBigInteger(int columnIndex, BigInteger value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.BIG_INTEGER);
        if (value != null) {
            table.setValue(2, SAPUtil.toNumericString(value.toString()));
        }
    }

    @Override
    public void setBigInteger(String columnName, BigInteger value) throws SAPException {
        setBigInteger(getColumnIndex(columnName), value);
    }

    @Override
    public void setByte(int columnIndex, byte value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.BYTE);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setByte(String columnName, byte value) throws SAPException {
        setByte(getColumnIndex(columnName), value);
    }

    /**
     * A DATE field gets dateFormat and a TIME field timeFormat. Any other type fails
     * checkColumnType against DATE, so the error message names DATE as the attempted type.
     */
    @Override
    public void setDate(int columnIndex, Date value) throws SAPException {
        nextField(columnIndex);
        ISAPBWTableField field = getField(columnIndex);
        if (field.getType() != SAPType.DATE && field.getType() != SAPType.TIME) {
            checkColumnType(field, SAPType.DATE);
        }
        if (value == null) {
            return;
        }
        if (field.getType() == SAPType.DATE) {
            table.setValue(2, dateFormat.format(value));
        } else if (field.getType() == SAPType.TIME) {
            table.setValue(2, timeFormat.format(value));
        }
    }

    @Override
    public void setDate(String columnName, Date value) throws SAPException {
        setDate(getColumnIndex(columnName), value);
    }

    @Override
    public void setDouble(int columnIndex, double value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.DOUBLE);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setDouble(String columnName, double value) throws SAPException {
        setDouble(getColumnIndex(columnName), value);
    }

    /**
     * Float values need a DOUBLE field; the float's own decimal string is used, so 0.1f is sent
     * from "0.1".
     */
    @Override
    public void setFloat(int columnIndex, float value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.DOUBLE);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setFloat(String columnName, float value) throws SAPException {
        setFloat(getColumnIndex(columnName), value);
    }

    @Override
    public void setInteger(int columnIndex, int value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.INTEGER);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setInteger(String columnName, int value) throws SAPException {
        setInteger(getColumnIndex(columnName), value);
    }

    /**
     * Long values are checked against BIG_INTEGER, the same type setBigInteger requires.
     */
    @Override
    public void setLong(int columnIndex, long value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.BIG_INTEGER);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setLong(String columnName, long value) throws SAPException {
        setLong(getColumnIndex(columnName), value);
    }

    /**
     * Appends the line for the field and leaves column 2 without a value.
     */
    @Override
    public void setNull(int columnIndex) throws SAPException {
        nextField(columnIndex);
    }

    @Override
    public void setNull(String columnName) throws SAPException {
        setNull(getColumnIndex(columnName));
    }

    @Override
    public void setShort(int columnIndex, short value) throws SAPException {
        nextField(columnIndex);
        checkColumnType(getField(columnIndex), SAPType.SHORT);
        table.setValue(2, SAPUtil.toNumericString(String.valueOf(value)));
    }

    @Override
    public void setShort(String columnName, short value) throws SAPException {
        setShort(getColumnIndex(columnName), value);
    }

    /**
     * No type check is made: any field accepts a string, passed on unchanged, and null leaves
     * column 2 unset.
     */
    @Override
    public void setString(int columnIndex, String value) throws SAPException {
        nextField(columnIndex);
        if (value != null) {
            table.setValue(2, value);
        }
    }

    @Override
    public void setString(String columnName, String value) throws SAPException {
        setString(getColumnIndex(columnName), value);
    }

    /**
     * recordNumber keeps counting after submit, so records appended later continue the numbering
     * where the previous batch stopped.
     */
    @Override
    public void submit() throws SAPException {
        bwService.submit(this);
        // The sent records are removed, so a later submit sends only the records appended after it
        table.clear();
    }

    public void setFieldList(List<ISAPBWTableField> fieldList) {
        this.fieldList = fieldList;
        // Initialize field index for names; fieldNames stays aligned with fieldList positions
        fieldIndex = new HashMap<>(fieldList.size(), 1);
        fieldNames = new ArrayList<>(fieldList.size());
        for (int i = 0; i < fieldList.size(); i++) {
            // Null entries get a null name so that fieldNames indices match fieldList, but no
            // fieldIndex entry, so they can't be looked up by name. If two fields share a
            // technical name, only the later index is kept.
            if (fieldList.get(i) != null) {
                fieldIndex.put(fieldList.get(i).getTechnicalName(), i);
                fieldNames.add(fieldList.get(i).getName());
            } else {
                fieldNames.add(null);
            }
        }
        // Throws when the list is empty or every entry is null.
        if (fieldIndex.isEmpty()) {
            throw new RuntimeException("No matching BW fields specified");
        }
    }

    public void setFunction(JCoFunction function) {
        this.function = function;
    }

    public void setProtocol(List<ISAPBWProtocolMessage> protocol) {
        this.protocol = protocol;
    }

    public void setTable(JCoTable table) {
        this.table = table;
    }

}
