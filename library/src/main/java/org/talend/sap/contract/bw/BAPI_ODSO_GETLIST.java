/*
 * Names the BAPI_ODSO_GETLIST call, the selection tables that filter DSOs by name or by
 * description, and the result table ODSOBJECTLIST. Static getters read one field from the result
 * table's current row.
 */
package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoTable;

/**
 * Returns list of all DSOs available in BW system.
 * 
 */
public interface BAPI_ODSO_GETLIST {

    /** BAPI function name */
    public static final String NAME = "BAPI_ODSO_GETLIST";

    /** DSO version */
    public static final String VERSION = "OBJVERS";

    /**
     * Parameters to search for.
     */
    public static class PARAM {

        /**
         * Select search by DSO name
         */
        public static interface FIELD_SELECTION_NAME {

            /**
             * Each row of SELODSOBJECT is a range condition made of a sign, an option and a low
             * value.
             */
            public static final String SIGN = "SIGN";
            public static final String OPTION = "OPTION";
            public static final String SELECT_VALUE = "ODSOBJECTLOW";
            public static final String TABLE_NAME = "SELODSOBJECT";
        }

        /**
         * Select search by DSO description.
         */
        public static interface FIELD_SELECTION_DESCR {

            /**
             * Same row layout as the name selection, but matched against the long description.
             */
            public static final String SIGN = "SIGN";
            public static final String OPTION = "OPTION";
            public static final String SELECT_VALUE = "TEXTLONGLOW";
            public static final String TABLE_NAME = "SELTEXTLONG";
        }

    }

    /**
     * DSO list.
     */
    public static class ODSO_LIST {

        /**
         * Table name used to fetch the result list whose rows the getters read.
         */
        public static final String TABLE_NAME = "ODSOBJECTLIST";

        public static String getDSOName(final JCoTable table) {
            return table.getString("ODSOBJECT");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("TEXTLONG");
        }

        public static String getActiveState(final JCoTable table) {
            return table.getString("ACTIVFL");
        }

        public static String getInfoAreaName(final JCoTable table) {
            return table.getString("INFOAREA");
        }

        public static String getObjectType(final JCoTable table) {
            return table.getString("ODSOTYPE");
        }

    }
}
