/*
 * Fluent query for IDoc types: name, description, extension and release conditions accumulate on
 * this object. query() hands the object to the metadata service and then clears every condition,
 * so the same instance can start a new query.
 */
package org.talend.sap.impl.model.idoc.query;

import java.util.List;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.service.SAPIDocMetadataService;
import org.talend.sap.model.idoc.ISAPIDocType;
import org.talend.sap.model.idoc.query.ISAPIDocReleaseQuery;
import org.talend.sap.model.idoc.query.ISAPIDocTypeQuery;

public class SAPIDocTypeQuery extends SAPIDocQuery<ISAPIDocTypeQuery> implements ISAPIDocTypeQuery {
    private String conditionOnExtension;

    public SAPIDocTypeQuery(SAPIDocMetadataService metadataService) {
        super(metadataService);
    }

    @Override
    public ISAPIDocTypeQuery description(String description) {
        this.conditionOnDescription = description;

        return this;
    }

    @Override
    public ISAPIDocTypeQuery extension(String extension) {
        this.conditionOnExtension = extension;

        return this;
    }

    @Override
    public ISAPIDocTypeQuery name(String name) {
        this.conditionOnName = name;

        return this;
    }

    @Override
    public List<ISAPIDocType> query() throws SAPException {
        // Conditions are cleared only after list returns; if it throws SAPException they stay set
        // for the next query.
        List<ISAPIDocType> list = metadataService.list(this);

        conditionOnDescription = null;
        conditionOnExtension = null;
        conditionOnName = null;
        releaseQuery = null;

        return list;
    }

    @Override
    public ISAPIDocReleaseQuery<ISAPIDocTypeQuery> release() {
        // Each call replaces any earlier release condition with a fresh, empty one whose methods
        // return this query, as in release().after("x").query().
        return releaseQuery = new SAPIDocReleaseQuery<>(this);
    }

    public String getConditionOnExtension() {
        return conditionOnExtension;
    }
}
