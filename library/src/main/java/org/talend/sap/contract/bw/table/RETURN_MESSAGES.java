package org.talend.sap.contract.bw.table;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

/**
 * Return value and messages of the BW master data update functions (RSNDI_MD_*).
 * 
 */
public interface RETURN_MESSAGES {

    /** Message table name */
    public static final String NAME = "E_T_MESSAGES";

    /** Return value, 0 when the update succeeded */
    public static final String RETURN_VALUE = "E_SUBRC";

    public static int getReturnValue(final JCoFunction function) {
        return function.getExportParameterList().getInt(RETURN_VALUE);
    }

    public static JCoTable getTable(final JCoFunction function) {
        return function.getTableParameterList().getTable(NAME);
    }

    /**
     * Reads the current row; the caller moves the row.
     */
    public static char getMessageType(final JCoTable table) {
        return table.getChar("MSGTY");
    }

    public static String getMessageText(final JCoTable table) {
        return table.getString("MSGTXTP");
    }
}
