package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoTable;

/**
 * Returns list of InfoCubes available in BW system.
 * 
 */
public interface BAPI_CUBE_GETLIST {

    /** BAPI function name */
    public static final String NAME = "BAPI_CUBE_GETLIST";

    /** InfoCube version */
    public static final String VERSION = "OBJVERS";

    /** InfoCube type */
    public static final String CUBE_TYPE = "CUBETYPE";

    /**
     * InfoCube list.
     */
    public static class RESULT_LIST {

        public static final String TABLE_NAME = "INFOCUBELIST";

        /**
         * Reads the current row of INFOCUBELIST; the caller moves the row.
         */
        public static String getInfoCubeName(final JCoTable table) {
            return table.getString("INFOCUBE");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("TEXTLONG");
        }

        public static String getInfoAreaName(final JCoTable table) {
            return table.getString("INFOAREA");
        }

        public static String getActiveState(final JCoTable table) {
            return table.getString("ACTIVFL");
        }
    }
}
