/*
 * Direction of a release condition, set by the before, equalTo and after methods of
 * SAPIDocReleaseQuery.
 */
package org.talend.sap.impl.model.idoc.query;

public enum SAPIDocReleaseComparator {
    BEFORE, EQUAL_TO, AFTER
}
