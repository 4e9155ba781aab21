/*
 * Release step of a fluent query: it holds one release value and comparator. after, before and
 * equalTo each record both and return the owning builder so the chain can continue. A later call
 * overwrites the earlier condition.
 */
package org.talend.sap.impl.model.idoc.query;

import org.talend.sap.model.idoc.query.ISAPIDocReleaseQuery;

public class SAPIDocReleaseQuery<T> implements ISAPIDocReleaseQuery<T> {
    /**
     * The query object that created this step; every condition method returns it.
     */
    private final T builder;

    private String release;
    private SAPIDocReleaseComparator releaseComparator;

    public SAPIDocReleaseQuery(T builder) {
        this.builder = builder;
    }

    @Override
    public T after(String release) {
        this.release = release;
        this.releaseComparator = SAPIDocReleaseComparator.AFTER;

        return builder;
    }

    @Override
    public T before(String release) {
        this.release = release;
        this.releaseComparator = SAPIDocReleaseComparator.BEFORE;

        return builder;
    }

    @Override
    public T equalTo(String release) {
        this.release = release;
        this.releaseComparator = SAPIDocReleaseComparator.EQUAL_TO;

        return builder;
    }

    public String getRelease() {
        return release;
    }

    public SAPIDocReleaseComparator getReleaseComparator() {
        return releaseComparator;
    }
}
