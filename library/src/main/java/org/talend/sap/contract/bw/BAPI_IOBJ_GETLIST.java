package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoTable;

/**
 * Returns list of InfoObjects available in BW system.
 * 
 */
public interface BAPI_IOBJ_GETLIST {

    /** BAPI function name */
    public static final String NAME = "BAPI_IOBJ_GETLIST";

    /** InfoObject version */
    public static final String VERSION = "VERSION";

    /** InfoObject type */
    public static final String TYPE = "TYPE";

    /**
     * InfoObject list.
     */
    public static class INFOOBJECTLIST {

        public static final String TABLE_NAME = "INFOOBJECTLIST";

        /**
         * Reads the current row of INFOOBJECTLIST; the caller moves the row.
         */
        public static String getInfoObjectName(final JCoTable table) {
            return table.getString("INFOOBJECT");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("TEXTLONG");
        }

        public static String getActiveState(final JCoTable table) {
            return table.getString("ACTIVFL");
        }

        /**
         * The type code: "CHA", "DPA", "KYF", "TIM" or "UNI".
         */
        public static String getObjectType(final JCoTable table) {
            return table.getString("IOBJTP");
        }
    }
}
