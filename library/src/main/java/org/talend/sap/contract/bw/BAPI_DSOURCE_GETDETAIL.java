package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Date;

import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.impl.idoc.SAPIDocUtil;
import org.talend.sap.model.SAPDataSourceType;
import org.talend.sap.model.SAPType;

/**
 * Returns further details for a selected DataSource.
 * 
 */
public interface BAPI_DSOURCE_GETDETAIL {

    /** BAPI function name */
    public static final String NAME = "BAPI_DSOURCE_GETDETAIL";

    /** DataSource name */
    public static final String DATASOURCE = "DATASOURCE";

    /** Source system name */
    public static final String SOURCE_SYSTEM = "SOURCESYSTEM";

    /**
     * Header attributes of the DataSource.
     */
    public static class DETAILS {

        public static final String NAME = "DSHEADERATTR";

        public static String getDescription(final JCoStructure struc) {
            return struc.getString("TEXTLONG");
        }

        /**
         * Expects "yyyyMMddHHmmss", and gives null otherwise.
         */
        public static Date getLastModifiedAt(final JCoStructure struc) {
            return SAPBWUtil.parseTimestamp(struc.getString("TIMESTMP"));
        }

        public static SAPDataSourceType getType(final JCoStructure struc) {
            return SAPBWUtil.getDataSourceType(struc.getString("TYPE"));
        }
    }

    /**
     * Fields of the DataSource in transfer order.
     */
    public static class FIELDS {

        public static final String NAME = "DATASOURCEFIELDS";

        public static String getName(final JCoTable table) {
            return table.getString("FIELDNM");
        }

        public static Integer getLength(final JCoTable table) {
            return table.getInt("LENG");
        }

        /**
         * The ABAP dictionary type, mapped like InfoObject and IDoc field types.
         */
        public static SAPType getType(final JCoTable table) {
            return SAPIDocUtil.getIDocFieldType(table.getString("DATATYPE"));
        }

        public static Integer getScale(final JCoTable table) {
            return table.getInt("DECIMALS");
        }
    }
}
