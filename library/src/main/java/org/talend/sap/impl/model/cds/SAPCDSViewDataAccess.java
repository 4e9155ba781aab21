/*
 * Exposes CDS view rows through AbstractDataAccess and answers metadata questions from the field
 * layout: length and type come from the layout, while internal type and scale are always null and
 * close does nothing. Iteration yields the field names in the layout's own order.
 */
package org.talend.sap.impl.model.cds;

import java.util.Iterator;
import java.util.stream.StreamSupport;

import org.talend.sap.impl.internal.AbstractDataAccess;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.cds.ISAPCDSViewField;

public class SAPCDSViewDataAccess extends AbstractDataAccess {

    private final IGenericDataLayout<ISAPCDSViewField> dataLayout;

    public SAPCDSViewDataAccess(IGenericData data, IGenericDataLayout<ISAPCDSViewField> dataLayout) {
        super(data);
        this.dataLayout = dataLayout;
    }

    public void close() {

    }

    public SAPInternalType getInternalType(String fieldName) {
        return null;
    }

    public int getLength(String fieldName) {
        return dataLayout.getFieldLength(fieldName);
    }

    @Override
    public SAPType getType(String fieldName) {
        return dataLayout.get(fieldName).getType();
    }

    public Integer getScale(String fieldName) {
        return null;
    }

    public Iterator<String> iterator() {
        // Names are mapped lazily from a sequential stream over the layout's spliterator, one per
        // field.
        return StreamSupport
                .stream(dataLayout.spliterator(), false)
                .map(ISAPCDSViewField::getName)
                .iterator();
    }

}
