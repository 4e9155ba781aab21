/*
 * Fluent query for message types, like the IDoc type query but without an extension condition.
 * query() passes this object to the metadata service and then resets name, description and release
 * so the builder can be reused.
 */
package org.talend.sap.impl.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPIDocMetadataService;
import org.talend.sap.model.idoc.ISAPMessageType;
import org.talend.sap.model.idoc.query.ISAPIDocReleaseQuery;
import org.talend.sap.model.idoc.query.ISAPMessageTypeQuery;

public class SAPMessageTypeQuery extends SAPIDocQuery<ISAPMessageTypeQuery> implements ISAPMessageTypeQuery {

    public SAPMessageTypeQuery(SAPIDocMetadataService metadataService) {
        super(metadataService);
    }

    @Override
    public ISAPMessageTypeQuery description(String description) {
        this.conditionOnDescription = description;

        return this;
    }

    @Override
    public ISAPMessageTypeQuery name(String name) {
        this.conditionOnName = name;

        return this;
    }

    @Override
    public List<ISAPMessageType> query() throws SAPException {
        // If list throws, the conditions are kept because the reset below is skipped.
        List<ISAPMessageType> list = metadataService.list(this);

        conditionOnDescription = null;
        conditionOnName = null;
        releaseQuery = null;

        return list;
    }

    @Override
    public ISAPIDocReleaseQuery<ISAPMessageTypeQuery> release() {
        // Returns a new release step bound to this query; calling release() again discards the
        // earlier value and comparator.
        return releaseQuery = new SAPIDocReleaseQuery<>(this);
    }
}
