package org.talend.sap.contract.bw;

/**
 * Saves new attribute values in master data.
 * 
 */
public interface RSNDI_MD_ATTRIBUTES_UPDATE {

    /** Function name */
    public static final String NAME = "RSNDI_MD_ATTRIBUTES_UPDATE";

    /** Attribute table */
    public static final String ATTRIBUTES = "I_T_ATTRIBUTES";

    /** Attribute data table */
    public static final String DATA_TABLE = "I_T_DATA";

    /**
     * Parameters.
     */
    public interface PARAM {

        /** Info object name */
        public static final String INFO_OBJECT_NAME = "I_IOBJNM";

        /** Enable update of all applicable attributes */
        public static final String UPDATE_ALL_FLAG = "I_UPDATE_ALL_ATTRIBUTES";

        /** Clear unmapped attributes */
        public static final String CLEAR_UNMAPPED_ATTRIBUTES_FLAG = "I_CLEAR_UNMAPPED_ATTRIBUTES";

        /** Flag to perform record locks */
        public static final String LOCK_FLAG = "I_CHAVL_ENQUEUE";

        /** Flag to perform a commit */
        public static final String COMMIT_DB_FLAG = "I_DB_COMMIT";

        /** Flag to perform a commit work statement */
        public static final String COMMIT_WORK_FLAG = "I_COMMIT_WORK";

        /** Flag to generate protocol entries */
        public static final String PROTOCOL_FLAG = "I_PROTOCOL";
    }
}
