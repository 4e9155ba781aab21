package org.talend.sap.contract.bw;

/**
 * Deletes records from a DSO.
 * 
 */
public interface RSDRI_ODSO_DELETE_RFC {

    /** BAPI function name */
    public static final String NAME = "RSDRI_ODSO_DELETE_RFC";

    /** Deleted records */
    public static final String DELETEDRECORDS = "E_NUMROWS";

    /**
     * Input field information.
     */
    public interface PARAM {

        /** DSO name */
        public static final String DSO_NAME = "I_ODSOBJECT";

        /** Delete all from table */
        public static final String DELETE_ALL_FLAG = "I_DELETE_ALL";

    }

    /**
     * Deletion conditions.
     */
    public interface RANGE {

        /** Field name */
        public static final String FIELD_NAME = "IOBJNM";

        /** Sign notation (+ or -) */
        public static final String SIGN = "SIGN";

        /** Operator (between, equal, not, etc.) */
        public static final String OPT = "OPT";

        /** Single condition value */
        public static final String LOW = "LOW";

    }

}
