package org.talend.sap.contract.bw;

/**
 * Saves new texts for masterdata.
 * 
 */
public interface RSNDI_MD_TEXTS_UPDATE {

    /** Method name */
    public static final String NAME = "RSNDI_MD_TEXTS_UPDATE";

    /** Data table */
    public static final String DATA_TABLE = "I_T_DATA";

    /**
     * Parameters.
     */
    public interface PARAM {

        /** Info object name */
        public static final String INFO_OBJECT_NAME = "I_IOBJNM";

        /** Lock flag */
        public static final String LOCK_FLAG = "I_CHAVL_ENQUEUE";

        /** Commit DB flag */
        public static final String COMMIT_DB_FLAG = "I_DB_COMMIT";

        /** Commit work flag */
        public static final String COMMIT_WORK_FLAG = "I_COMMIT_WORK";

        /** Protocol flag */
        public static final String PROTOCOL_WORK_FLAG = "I_PROTOCOL";
    }

}
