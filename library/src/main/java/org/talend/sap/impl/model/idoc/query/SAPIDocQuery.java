/*
 * Shared state for the fluent IDoc metadata queries: name and description conditions plus an
 * optional release condition, which subclasses fill in before passing themselves to
 * SAPIDocMetadataService.
 */
package org.talend.sap.impl.model.idoc.query;

import org.talend.sap.impl.service.SAPIDocMetadataService;

public abstract class SAPIDocQuery<T> {
    protected SAPIDocMetadataService metadataService;

    protected String conditionOnDescription;
    protected String conditionOnName;

    /**
     * Null until release() is called on a subclass; each subclass's query() sets it back to null.
     */
    protected SAPIDocReleaseQuery<T> releaseQuery;

    public SAPIDocQuery(SAPIDocMetadataService metadataService) {
        this.metadataService = metadataService;
    }

    public String getConditionOnDescription() {
        return conditionOnDescription;
    }

    public String getConditionOnName() {
        return conditionOnName;
    }

    public String getRelease() {
        return releaseQuery != null ? releaseQuery.getRelease() : null;
    }

    /**
     * Unlike getRelease, this has no null check and throws NullPointerException when no release
     * condition was set.
     */
    public SAPIDocReleaseComparator getReleaseComparator() {
        return releaseQuery.getReleaseComparator();
    }
}
