package org.talend.sap.contract.bw;

/**
 * Name Spaces for BW Content Managed by the System.
 * 
 */
public interface RSPSPACE {

    /** Table name */
    public static final String NAME = "RSPSPACE";

    /**
     * Fields.
     */
    public static interface FIELD {

        /** Namespace */
        public static final String NAMESPACE = "NAMESPACE";

        /** Namespace generated */
        public static final String NAMESPACE_GENERATED = "NSPACEGEN";
    }
}
