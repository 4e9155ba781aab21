/*
 * Wraps an IGenericData together with a data service field layout. Type, internal type, length and
 * scale for a field id are looked up in the layout each time they are requested, while the values
 * come from the wrapped data. Iteration yields field names in the layout's order.
 */
package org.talend.sap.impl.model.odp;

import java.util.Iterator;
import java.util.stream.StreamSupport;

import org.talend.sap.impl.internal.AbstractDataAccess;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.odp.ISAPDataServiceField;

public class SAPDataServiceBatch extends AbstractDataAccess {
    private final IGenericDataLayout<ISAPDataServiceField> dataLayout;

    public SAPDataServiceBatch(IGenericData data, IGenericDataLayout<ISAPDataServiceField> dataLayout) {
        super(data);

        this.dataLayout = dataLayout;
    }

    @Override
    public void close() {
        // No action needed
    }

    @Override
    public SAPInternalType getInternalType(String fieldId) {
        // Each getter looks the field up afresh in the layout; nothing is cached here.
        return dataLayout.get(fieldId).getInternalType();
    }

    @Override
    public int getLength(String fieldId) {
        return dataLayout.get(fieldId).getLength();
    }

    @Override
    public SAPType getType(String fieldId) {
        return dataLayout.get(fieldId).getType();
    }

    @Override
    public Integer getScale(String fieldId) {
        return dataLayout.get(fieldId).getScale();
    }

    @Override
    public Iterator<String> iterator() {
        // Streams the layout's spliterator sequentially and maps each field to its name, so
        // callers get names rather than field objects.
        return StreamSupport.stream(dataLayout.spliterator(), false).map(ISAPDataServiceField::getName).iterator();
    }
}
