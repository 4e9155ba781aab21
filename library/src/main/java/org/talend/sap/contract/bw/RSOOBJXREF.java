package org.talend.sap.contract.bw;

/**
 * Maps technical objects to E/R repository.
 * 
 */
public interface RSOOBJXREF {

    /** Table name */
    public static final String NAME = "RSOOBJXREF";

    /**
     * Fields.
     */
    public static interface FIELD {

        /** Name */
        public static final String NAME = "OBJNM";

        /** Object version */
        public static final String OBJECT_VERSION = "OBJVERS";
    }
}
