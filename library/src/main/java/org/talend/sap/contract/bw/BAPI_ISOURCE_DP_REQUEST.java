package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoParameterList;

import org.talend.sap.bw.request.SAPDataRequestType;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.model.SAPDataSourceType;

/**
 * BAPI to notify subsystem of pending data load.
 * 
 */
public interface BAPI_ISOURCE_DP_REQUEST {

    /** BAPI function name */
    public static final String NAME = "BAPI_ISOURCE_DP_REQUEST";

    /**
     * Import parameters
     * 
     */
    public static class IMPORT {

        /**
         * Retrieve data source
         * 
         * @param importList
         * @return
         */
        public static String getDataSourceName(final JCoParameterList importList) {
            return importList.getString("INFOSOURCE");
        }

        /**
         * Retrieve data source type
         * 
         * @param importList
         * @return
         */
        public static SAPDataSourceType getDataSourceType(final JCoParameterList importList) {
            // TYPE is mapped through SAPBWUtil to SAPDataSourceType, so which codes are accepted
            // is decided there, not here.
            return SAPBWUtil.getDataSourceType(importList.getString("TYPE"));
        }

        /**
         * Retrieve date
         * 
         * @param importList
         * @return
         */
        public static String getDateAsString(final JCoParameterList importList) {
            // The date is returned exactly as sent and is not parsed; the caller owns its format.
            return importList.getString("DATE");
        }

        /**
         * Retrieve ID
         * 
         * @return
         */
        public static String getId(final JCoParameterList importList) {
            // REQUESTID comes back as a string, so any leading zeros are kept.
            return importList.getString("REQUESTID");
        }

        /**
         * Retrieve package size
         * 
         * @param importList
         * @return
         */
        public static int getPackageSize(final JCoParameterList importList) {
            // JCo converts PACKAGESIZE to an int here, so this getter never returns null.
            return importList.getInt("PACKAGESIZE");
        }

        /**
         * Retrieve source system name
         * 
         * @param importList
         * @return
         */
        public static String getSourceSystemName(final JCoParameterList importList) {
            return importList.getString("SOURCESYSTEM");
        }

        /**
         * Retrieve time
         * 
         * @param importList
         * @return
         */
        public static String getTimeAsString(final JCoParameterList importList) {
            return importList.getString("TIME");
        }

        /**
         * Retrieve type
         * 
         * @param importList
         * @return
         */
        public static SAPDataRequestType getType(final JCoParameterList importList) {
            // The request type is read from UPDATEMODE, not from TYPE, which holds the data source
            // type.
            return SAPBWUtil.getDataRequestType(importList.getString("UPDATEMODE"));
        }

        /**
         * Retrieve username
         * 
         * @param importList
         * @return
         */
        public static String getUsername(final JCoParameterList importList) {
            return importList.getString("USERNAME");
        }

    }

    /**
     * Tables
     * 
     */
    public static class TABLE {

        /**
         * List of fields from source system that should be transferred.
         */
        public static class DATA_SELECTION {

            /**
             * Table names are used to look up the table on the function's table parameter list.
             */
            public static final String NAME = "SELDATA";

        }

        /**
         * List of possible language selections.
         */
        public static class LANGUAGE_SELECTION {

            public static final String NAME = "SELLANGUAGES";

        }
    }

}
