/*
 * Holds the remote function name for reading an InfoProvider.
 */
package org.talend.sap.contract.bw;

public interface Z_TALEND_READ_INFOPROV {

    /** Function name */
    public static final String NAME = "Z_TALEND_READ_INFOPROV";

}
