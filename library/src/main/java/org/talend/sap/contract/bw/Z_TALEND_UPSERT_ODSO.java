package org.talend.sap.contract.bw;

/**
 * Load DSO
 * 
 */
public interface Z_TALEND_UPSERT_ODSO {

    /** Function name */
    public static final String NAME = "Z_TALEND_UPSERT_ODSO";

    /** Total number of records (in long format) */
    public static final String CHANGED_RECORDS = "EV_NUMROWS";

    /**
     * The message table is ES_RETURN, not RETURN as in BAPI_ODSO_GETDETAIL.
     */
    public static interface RETURN_MESSAGE {

        /** Message table */
        public static final String NAME = "ES_RETURN";

        /** Message text */
        public static final String TEXT = "MESSAGE";

        /** Message type */
        public static final String TYPE = "TYPE";

        /** Message ID */
        public static final String NUMBER = "NUMBER";
    }

    /**
     * Values go into the character field LINE. CONT marks a row that carries on a value longer
     * than 255 characters.
     */
    public static interface DATA {

        /** Data table */
        public static final String NAME = "IT_DATA";

        /** Data value (charlike) */
        public static final String LINE = "LINE";

        /** Flag for more than 255 characters */
        public static final String IS_CONTINUATION = "CONT";
    }

    /**
     * IT_SFK and IT_SFC share their names with the import tables of Z_TLDBI74_READ_INFOPROV.
     */
    public static interface KEYFIGURES {

        /** Table field name */
        public static final String KEY_NAME = "KYFNM";

        /** Table name */
        public static final String NAME = "IT_SFK";
    }

    public static interface CHARACTERICS {

        /** Table field name */
        public static final String CHAR_NAME = "CHANM";

        /** Table name */
        public static final String NAME = "IT_SFC";
    }

    public static interface PARAM {

        /** Name */
        public static final String DSO_NAME = "IV_ODSOBJECT";

        /** Mod type */
        public static final String MOD_TYPE = "IV_MOD_TYPE";
    }
}
