/*
 * Walks the rows of a JCo table and asks the ODP service for the next package whenever the current
 * rows run out. Each row is one string in column 0 that is sliced into field values using the
 * layout's offsets and lengths. The values map is rebuilt on every hasMore call and shared with
 * callers. The pointer starts before the first row, so hasMore must be called before any value is
 * read.
 */
package org.talend.sap.impl.model.odp;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.util.HashMap;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.service.AbstractODPService;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.odp.ISAPDataServiceField;

public class SAPDataServiceBatchData implements IGenericData {
    private final AbstractODPService service;
    private final JCoFunction function;
    private final JCoTable table;
    private final IGenericDataLayout<ISAPDataServiceField> dataLayout;

    private final Map<String, String> values;

    /**
     * Index of the current table row: -1 before the first hasMore call, and reset to 0 after a new
     * package arrives.
     */
    private int rowPointer;

    public SAPDataServiceBatchData(AbstractODPService service, JCoFunction function, JCoTable table,
            IGenericDataLayout<ISAPDataServiceField> dataLayout) {
        this.service = service;
        this.function = function;
        this.table = table;
        this.dataLayout = dataLayout;
        this.rowPointer = -1;

        // Capacity equals the field count with a load factor of 1, so a full row fits without
        // rehashing.
        values = new HashMap<>(dataLayout.getFieldCount(), 1);
    }

    @Override
    public String getValue(String fieldId) {
        return values.get(fieldId);
    }

    @Override
    public Map<String, String> getValues() {
        return values;
    }

    @Override
    public boolean hasMore() {
        // Clearing first means a false return leaves the map empty, and maps previously returned
        // by getValues see the change.
        values.clear();

        rowPointer++;
        // Example: with 3 rows, pointer 3 is past the end (3 > 2), so the service is asked whether
        // more data exists; an empty first table takes this path at pointer 0.
        if (rowPointer > table.getNumRows() - 1) {
            if (service.hasNoMoreData(function)) {
                return false;
            }

            try {
                service.nextPackage(function);
            } catch (SAPException e) {
                // The checked SAPException is wrapped because hasMore cannot declare it; only its
                // string form is kept.
                throw new RuntimeException(String.format("Next data package could not be requested: %s", e));
            }

            // A package that arrives with no rows ends iteration.
            if (table.isEmpty()) {
                return false;
            }

            rowPointer = 0;
        }

        table.setRow(rowPointer);

        String data = table.getString(0);

        for (ISAPDataServiceField field : dataLayout) {
            String value = SAPUtil.extractFieldData(data, dataLayout.getFieldOffset(field.getName()),
                    dataLayout.getFieldLength(field.getName()));
            // Null or empty slices are left out of the map, so hasValue reports false for them
            // instead of holding an empty string.
            if (value == null || value.isEmpty()) {
                continue;
            }

            // DATE values that SAPUtil.isEmptyDate reports as empty are also dropped.
            if (field.getType() == SAPType.DATE) {
                if (!SAPUtil.isEmptyDate(value)) {
                    values.put(field.getName(), value);
                }
            } else {
                values.put(field.getName(), value);
            }
        }

        return true;
    }

    @Override
    public boolean hasValue(String fieldId) {
        return values.containsKey(fieldId);
    }

    @Override
    public void setTrim(boolean trim) {
        throw new UnsupportedOperationException();
    }
}
