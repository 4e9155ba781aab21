/*
 * Walks the rows of a CDS view extraction one at a time, turning each into a map of field name to
 * string value. Each row arrives as one string in column 0 of the JCo table, and the layout's
 * offset and length for every field cut that field's value out. When the current table is used up,
 * the service is asked whether more data exists and, if so, loads the next package, which is then
 * read from the same table object, so callers just loop on hasMore and read getValue or getValues.
 */
package org.talend.sap.impl.model.cds;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.HashMap;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.service.SAPCDSServiceImpl;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSViewField;

public class SAPCDSViewData implements IGenericData {

    private final IGenericDataLayout<ISAPCDSViewField> dataLayout;
    private final JCoFunction function;
    private final SAPCDSServiceImpl service;
    private final JCoTable table;
    private final Map<String, String> values;

    private boolean trim = true;

    private int rowPointer;

    public SAPCDSViewData(IGenericDataLayout<ISAPCDSViewField> dataLayout, SAPCDSServiceImpl service, JCoFunction function, JCoTable table) {
        this.dataLayout = dataLayout;
        this.service = service;
        this.function = function;
        this.table = table;

        // Sized to the field count with load factor 1 so a full row fits without rehashing.
        values = new HashMap<>(dataLayout.getFieldCount(), 1);

        // Starts before the first row so the first hasMore moves to row 0.
        rowPointer = -1;
    }

    @Override
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    @Override
    public String getValue(String fieldName) {
        return values.get(fieldName);
    }

    @Override
    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public boolean hasMore() {
        // Values of the previous row are dropped first, so after a false return the map is empty.
        values.clear();
        rowPointer++;

        // With 3 rows the pointer visits 0, 1 and 2; the fourth call sees 3 > 2 and turns to the
        // next package. An empty table gives 0 > -1 on the first call.
        if (rowPointer > table.getNumRows() - 1) {
            if (service.hasNoMoreData(function)) {
                return false;
            }

            try {
                service.nextPackage(function);
            } catch (SAPException e) {
                // Wrapped unchecked because hasMore cannot declare SAPException.
                throw new RuntimeException(String.format("Next data package could not be requested: %s", e));
            }

            if (table.isEmpty()) {
                return false;
            }

            rowPointer = 0;
        }

        table.setRow(rowPointer);

        final String data = table.getString(0);
        String value;

        for (ISAPCDSViewField field : dataLayout) {
            // Only STRING and RAW values honour the trim flag; other types use the overload
            // without it.
            if (field.getType() == SAPType.STRING || field.getType() == SAPType.RAW) {
                value = SAPUtil.extractFieldData(data, dataLayout.getFieldOffset(field.getName()),
                        dataLayout.getFieldLength(field.getName()), trim);
            } else {
                value = SAPUtil.extractFieldData(data, dataLayout.getFieldOffset(field.getName()),
                        dataLayout.getFieldLength(field.getName()));
            }

            // Null or empty values, and dates that SAPUtil.isEmptyDate rejects, are left out of
            // the map, so hasValue reports false for them.
            if (value != null && !value.isEmpty()) {
                if (field.getType() == SAPType.DATE) {
                    if (!SAPUtil.isEmptyDate(value)) {
                        values.put(field.getName(), value);
                    }
                } else {
                    values.put(field.getName(), value);
                }
            }
        }

        return true;
    }

    @Override
    public boolean hasValue(String fieldName) {
        return values.containsKey(fieldName);
    }

}
