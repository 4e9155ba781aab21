package org.talend.sap.contract.bw;

/**
 * Hierarchies which can be selected or found.
 * 
 */
public interface RSHIEDIR {

    /** View name */
    public static final String NAME = "RSHIEDIR";

    /**
     * Hierarchies.
     */
    public static interface FIELD {

        /** Info object name */
        public static final String INFO_OBJECT_NAME = "IOBJNM";

        /** Hierarchy ID */
        public static final String HIERARCHY_ID = "HIEID";
    }
}
