package org.talend.sap.contract.bw;

/**
 * Activates changed attribute display.
 * 
 */
public interface RSNDI_MD_ATTR_DIS_ACTIVATE {

    /** Function name */
    public static final String NAME = "RSNDI_MD_ATTR_DIS_ACTIVATE";

    /**
     * Parameters.
     */
    public interface PARAM {

        /** Info object name */
        public static final String INFO_OBJECT_NAME = "I_IOBJNM";

        /** Enable activation of all changed */
        public static final String ACTIVE_ALL_ATTRIBUTES = "I_ACTIVATE_ALL_ATTR_DIS";

    }

}
