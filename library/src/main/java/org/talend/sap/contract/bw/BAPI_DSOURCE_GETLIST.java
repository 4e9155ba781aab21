package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoTable;

/**
 * Returns list of DataSources available in BW system.
 * 
 */
public interface BAPI_DSOURCE_GETLIST {

    /** BAPI function name */
    public static final String NAME = "BAPI_DSOURCE_GETLIST";

    /** System type */
    public static final String SYSTEM_TYPE = "SYSTEMTYPE";

    /**
     * DataSource list.
     */
    public static class RESULT_LIST {

        public static final String TABLE_NAME = "DATASOURCELIST";

        /**
         * Reads the current row of DATASOURCELIST; the caller moves the row.
         */
        public static String getName(final JCoTable table) {
            return table.getString("DATASOURCE");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("TEXTLONG");
        }

        public static String getSourceSystem(final JCoTable table) {
            return table.getString("SOURCESYSTEM");
        }

        /**
         * The type code: "D", "H", "M" or "T".
         */
        public static String getType(final JCoTable table) {
            return table.getString("TYPE");
        }
    }
}
