/*
 * Gives field metadata and a best-effort close to the shared data-access base, for a stream whose
 * rows come from the given IGenericData. Type, internal type, length and scale are each read from
 * the layout entry for the field name. Iteration yields the layout's field aliases in layout
 * order.
 */
package org.talend.sap.impl.service.client;

import java.util.Iterator;
import java.util.stream.StreamSupport;

import org.talend.sap.impl.internal.AbstractDataAccess;
import org.talend.sap.internal.IGenericData;
import org.talend.sap.internal.IGenericDataLayout;
import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableJoinField;

public class SAPStreamDataAccess extends AbstractDataAccess {

    private final SAPStreamServiceClient client;
    private final IGenericDataLayout<ISAPTableJoinField> dataLayout;
    private final String id;

    public SAPStreamDataAccess(SAPStreamServiceClient client, String id, IGenericData data,
            IGenericDataLayout<ISAPTableJoinField> dataLayout) {
        super(data);
        this.client = client;
        this.id = id;
        this.dataLayout = dataLayout;
    }

    /**
     * The server-side stream is canceled by ID. Any consumer held by the row source is not closed
     * here.
     */
    public void close() {
        try {
            client.cancel(id);
        } catch (RuntimeException e) {
            // failures while canceling are ignored on close
        }
    }

    public SAPInternalType getInternalType(String fieldName) {
        return dataLayout.get(fieldName).getInternalType();
    }

    public int getLength(String fieldName) {
        return dataLayout.get(fieldName).getLength();
    }

    @Override
    public SAPType getType(String fieldName) {
        return dataLayout.get(fieldName).getType();
    }

    public Integer getScale(String fieldName) {
        return dataLayout.get(fieldName).getScale();
    }

    /**
     * Aliases are produced lazily on one thread from the layout's spliterator, so they follow the
     * layout's own order.
     */
    public Iterator<String> iterator() {
        return StreamSupport.stream(dataLayout.spliterator(), false)
                .map(ISAPTableJoinField::getAlias)
                .iterator();
    }

}
