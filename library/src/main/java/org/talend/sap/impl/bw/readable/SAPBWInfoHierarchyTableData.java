/*
 * Wraps BW table data and overlays four hierarchy columns (HIENM, VERSION, DATETO, DATEFROM) taken
 * from a second data set, matched on HIEID. The constructor reads all lookup rows once and maps
 * each HIEID to its row index. Each nextRow then reads HIEID from the current main row and moves
 * the lookup data to the matching row. The typed getters send those four column names to the
 * lookup data and every other name to the wrapped data, so an overlaid value is correct only after
 * nextRow has positioned both.
 */
package org.talend.sap.impl.bw.readable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableData;

/**
 * Combines BW table data with hierarchy metadata information.
 */
public class SAPBWInfoHierarchyTableData extends SAPBWTableData {

    private final ISAPTableData lookUpData;
    /**
     * Column names answered by the lookup data; names are compared exactly, including case.
     */
    private final Set<String> lookUpFields;
    /**
     * Maps HIEID to the zero-based index of its lookup row; for a repeated HIEID the last row
     * wins, since put overwrites.
     */
    private final Map<String, Integer> lookUpMap;

    /**
     * Creates the table data with a lookup of the hierarchy rows by HIEID.
     * 
     * @param data BW data
     * @param lookUpData Lookup data
     */
    public SAPBWInfoHierarchyTableData(final ISAPTableData data, final ISAPTableData lookUpData) {
        super(data);
        this.lookUpData = lookUpData;
        // With load factor 1 the map holds at least the requested number of entries before it
        // resizes, so every lookup row fits without rehashing.
        lookUpMap = new HashMap<>(lookUpData.getRowCount(), 1f);
        lookUpFields = new HashSet<>();
        lookUpFields.add("HIENM");
        lookUpFields.add("VERSION");
        lookUpFields.add("DATETO");
        lookUpFields.add("DATEFROM");
        // rowIndex counts rows in the order nextRow returns them, and it is the value later passed
        // to setRow.
        int rowIndex = 0;
        try {
            // This loop moves the lookup data's cursor through all its rows; later access relies
            // on setRow, not nextRow.
            while (lookUpData.nextRow()) {
                lookUpMap.put(lookUpData.getString("HIEID"), rowIndex);
                rowIndex++;
            }
        } catch (final SAPException e) {
            throw new RuntimeException("Hierarchy lookup map could not be created.", e);
        }
    }

    @Override
    public BigDecimal getBigDecimal(final String columnName) throws SAPException {
        // Each typed getter below routes the same way: the four lookup columns go to the lookup
        // data, and all other names go to the wrapped data.
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getBigDecimal(columnName);
        }
        return super.getBigDecimal(columnName);
    }

    @Override
    public BigInteger getBigInteger(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getBigInteger(columnName);
        }
        return super.getBigInteger(columnName);
    }

    @Override
    public Byte getByte(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getByte(columnName);
        }
        return super.getByte(columnName);
    }

    @Override
    public Date getDate(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getDate(columnName);
        }
        return super.getDate(columnName);
    }

    @Override
    public Double getDouble(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getDouble(columnName);
        }
        return super.getDouble(columnName);
    }

    @Override
    public Float getFloat(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getFloat(columnName);
        }
        return super.getFloat(columnName);
    }

    @Override
    public Integer getInteger(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getInteger(columnName);
        }
        return super.getInteger(columnName);
    }

    @Override
    public Long getLong(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getLong(columnName);
        }
        return super.getLong(columnName);
    }

    @Override
    public byte[] getRaw(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getRaw(columnName);
        }
        return super.getRaw(columnName);
    }

    @Override
    public Short getShort(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getShort(columnName);
        }
        return super.getShort(columnName);
    }

    @Override
    public String getString(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.getString(columnName);
        }
        return super.getString(columnName);
    }

    @Override
    public boolean isNull(final String columnName) throws SAPException {
        if (lookUpFields.contains(columnName)) {
            return lookUpData.isNull(columnName);
        }
        return super.isNull(columnName);
    }

    /**
     * The lookup is repositioned only when a main row exists; at the end of the data it is left
     * unchanged.
     */
    @Override
    public boolean nextRow() {
        final boolean next = super.nextRow();
        if (next) {
            prepareLookUp();
        }
        return next;
    }

    @Override
    public void setFieldList(final List<ISAPBWTableField> fieldList) {
        super.setFieldList(fieldList);
    }

    /**
     * Sets the row of the lookup data.
     */
    protected void prepareLookUp() {
        try {
            // HIEID is read through this class's getString, and because HIEID is not a lookup
            // column it comes from the main row.
            final String hierarchyId = getString("HIEID");
            final Integer rowIndex = lookUpMap.get(hierarchyId);
            lookUpData.setRow(rowIndex);
        } catch (final SAPException e) {
            throw new RuntimeException("Hierarchy lookup could not be prepared.", e);
        }
    }
}
