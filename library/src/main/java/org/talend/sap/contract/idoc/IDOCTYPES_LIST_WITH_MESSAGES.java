package org.talend.sap.contract.idoc;

import com.sap.conn.jco.JCoTable;

/**
 * Returns all IDoc types and their assignments to message types.
 * 
 */
public interface IDOCTYPES_LIST_WITH_MESSAGES {

    /** BAPI function name */
    public static final String NAME = "IDOCTYPES_LIST_WITH_MESSAGES";

    /**
     * Basic IDoc types.
     */
    public static class IDOCTYPES {

        public static final String NAME = "PT_IDOCTYPES";

        public static String getDescription(final JCoTable table) {
            return table.getString("DESCRP");
        }

        public static String getRelease(final JCoTable table) {
            return table.getString("RELEASED");
        }

        public static String getTypeName(final JCoTable table) {
            return table.getString("IDOCTYP");
        }
    }

    /**
     * One row per message type, IDoc type and extension.
     */
    public static class MESSAGETYPES {

        public static final String NAME = "PT_MESSAGES";

        public static String getDescription(final JCoTable table) {
            return table.getString("DESCRP");
        }

        /**
         * A blank extension gives null, the mark of a basic type.
         */
        public static String getIDocExtensionName(final JCoTable table) {
            final String value = table.getString("CIMTYP");
            return value == null || value.trim().isEmpty() ? null : value;
        }

        public static String getIDocTypeName(final JCoTable table) {
            return table.getString("IDOCTYP");
        }

        public static String getRelease(final JCoTable table) {
            return table.getString("RELEASED");
        }

        public static String getTypeName(final JCoTable table) {
            return table.getString("MESTYP");
        }
    }
}
