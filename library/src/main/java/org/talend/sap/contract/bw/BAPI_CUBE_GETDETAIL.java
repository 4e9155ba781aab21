/*
 * Names the BAPI_CUBE_GETDETAIL function and its import parameters, and reads the DETAILS export
 * structure. Flags are turned into booleans through SAPUtil.isTrue, the timestamp is parsed by
 * SAPBWUtil.parseTimestamp, and the cube type code is mapped by SAPBWUtil.getInfoCubeType.
 */
package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoStructure;

import java.util.Date;

import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.model.SAPInfoCubeType;

/**
 * Returns further details for a selected InfoCube.
 * 
 */
public interface BAPI_CUBE_GETDETAIL {

    /** BAPI function name */
    public static final String NAME = "BAPI_CUBE_GETDETAIL";

    /** InfoCube name */
    public static final String INFOCUBE = "INFOCUBE";

    /** InfoCube version */
    public static final String VERSION = "OBJVERS";

    /**
     * Detailed information on the InfoCube.
     */
    public static class DETAILS {

        public static final String NAME = "DETAILS";

        public static boolean isActive(final JCoStructure struc) {
            // ACTIVFL is a character flag, and its meaning as a boolean is left to SAPUtil.isTrue.
            return SAPUtil.isTrue(struc.getString("ACTIVFL"));
        }

        public static String getDescription(final JCoStructure struc) {
            return struc.getString("TEXTLONG");
        }

        public static String getInfoAreaName(final JCoStructure struc) {
            return struc.getString("INFOAREA");
        }

        /**
         * Expects "yyyyMMddHHmmss", and gives null otherwise.
         */
        public static Date getLastModifiedAt(final JCoStructure struc) {
            return SAPBWUtil.parseTimestamp(struc.getString("TIMESTMP"));
        }

        public static String getLastModifiedBy(final JCoStructure struc) {
            // TSTPNM is the user name stored with the TIMESTMP of the last change.
            return struc.getString("TSTPNM");
        }

        public static String getOwner(final JCoStructure struc) {
            return struc.getString("OWNER");
        }

        /**
         * The type code "B" (standard) or "R" (remote provider).
         */
        public static SAPInfoCubeType getInfoCubeType(final JCoStructure struc) {
            return SAPBWUtil.getInfoCubeType(struc.getString("CUBETYPE"));
        }
    }
}
