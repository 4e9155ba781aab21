/*
 * Holds the function name, parameter names, structure and table names, and field names for the
 * BAPI_ODSO_GETDETAIL call, plus static readers for its results. DETAILS getters take the DETAILS
 * JCoStructure and INFOOBJECTS getters take the INFOOBJECTS JCoTable, each reading one named
 * field. No state is kept, so the readers can be called in any order. RETURN_MESSAGE names the
 * structure and fields that carry error text.
 */
package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.talend.sap.impl.SAPUtil;

/**
 * Returns further details for selected DSO.
 * 
 */
public interface BAPI_ODSO_GETDETAIL {

    /** BAPI function name */
    public static final String NAME = "BAPI_ODSO_GETDETAIL";

    /** DSO version */
    public static final String DSO_VERSION = "OBJVERS";

    /** DSO name */
    public static final String DSO_NAME = "ODSOBJECT";

    /**
     * Detailed Information on object being output.
     */
    public static class DETAILS {

        /**
         * Structure name used to fetch the details structure that the getters below read.
         */
        public static final String NAME = "DETAILS";

        public static String getOwner(final JCoStructure struc) {
            return struc.getString("OWNER");
        }

        public static String getInfoAreaName(final JCoStructure struc) {
            return struc.getString("INFOAREA");
        }

        public static String getObjectType(final JCoStructure struc) {
            return struc.getString("ODSOTYPE");
        }

        public static String getLastModifiedBy(final JCoStructure struc) {
            return struc.getString("TSTPNM");
        }

        /**
         * Reads TIMESTMP as fourteen digits: year (4), then month, day, hour, minute and second (2
         * each). SimpleDateFormat uses the default time zone and is lenient by default.
         */
        public static Date getLastModifiedAt(final JCoStructure struc) {
            String strTimeStmp = struc.getString("TIMESTMP");
            // A new formatter is built on every call, so no SimpleDateFormat instance is shared
            // between threads.
            DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                return formatter.parse(strTimeStmp);
            } catch (Exception e) {
                // Any failure, including an unparsable or null string, yields null instead of an
                // exception, so callers must handle a null date.
                return null;
            }
        }

        public static String getActiveState(final JCoStructure struc) {
            return struc.getString("ACTIVFL");
        }

        public static String getDescription(final JCoStructure struc) {
            return struc.getString("TEXTLONG");
        }

        public static String getInsertOnly(final JCoStructure struc) {
            return struc.getString("INSERTONLY");
        }

        public static String getKeyNotUnique(final JCoStructure struc) {
            return struc.getString("KEY_NOT_UNIQUE");
        }

        public static String getInMemoryOptimized(final JCoStructure struc) {
            return struc.getString("IMOFL");
        }

        /**
         * These literals repeat the ones inside the getters above, so a renamed field must be
         * changed in both places.
         */
        public static interface FIELD {
            public static final String OWNER = "OWNER";
            public static final String INFOAREA = "INFOAREA";
            public static final String OBJECT_TYPE = "ODSOTYPE";
            public static final String LAST_MODIFIED_BY = "TSTPNM";
            public static final String TIMESTMP = "TIMESTMP";
            public static final String ACTIVE = "ACTIVFL";
            public static final String DSO_DESCR = "TEXTLONG";
            public static final String INSERTONLY = "INSERTONLY";
            public static final String KEY_NOT_UNIQUE = "KEY_NOT_UNIQUE";
            public static final String DSO_INMEMORY_OPTIMIZED = "IMOFL";
        }

    }

    /**
     * Return messages describing errors.
     */
    public static interface RETURN_MESSAGE {

        /** Structure name */
        public static final String NAME = "RETURN";

        /** Field names */
        public static final String TEXT = "MESSAGE";

        /**
         * Message number field in the RETURN structure, read next to TEXT.
         */
        public static final String NUMBER = "NUMBER";
    }

    /**
     * InfoObject assigned to object.
     */
    public static class INFOOBJECTS {

        /** Table name */
        public static final String NAME = "INFOOBJECTS";

        /**
         * The InfoObject variable name.
         * 
         * @param table
         * @return
         */
        public static String getInfoObjectName(final JCoTable table) {
            // JCoTable getters read the table's current row, so the caller must position the row
            // before each call.
            return table.getString("INFOOBJECT");
        }

        /**
         * I/O type.
         * 
         * @param table
         * @return
         */
        public static String getInfoObjectType(final JCoTable table) {
            return table.getString("IOBJTP");
        }

        /**
         * Position of the InfoObject in the object.
         * 
         * @param table
         * @return
         */
        public static int getPosition(final JCoTable table) {
            // getInt lets JCo convert the POSIT field to an int.
            return table.getInt("POSIT");
        }

        /**
         * Unique key of the object being output
         * 
         * @param table
         * @return
         */
        public static boolean isKey(final JCoTable table) {
            // KEYFLAG is text, and SAPUtil.isTrue turns it into a boolean.
            return SAPUtil.isTrue(table.getString("KEYFLAG"));
        }
    }
}
