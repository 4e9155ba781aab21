/*
 * Names the BAPI_IOBJ_GETDETAIL function and its import parameters, and reads its results. DETAILS
 * reads the single DETAILS structure, while ATTRIBUTES and COMPOUNDS read the current row of their
 * tables, so the caller moves the row. Character flags become booleans through SAPUtil.isTrue, the
 * object type code is mapped by SAPBWUtil.getInfoObjectType, and the timestamp is parsed by
 * SAPBWUtil.parseTimestamp.
 */
package org.talend.sap.contract.bw;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Date;

import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.bw.SAPBWUtil;
import org.talend.sap.model.SAPInfoObjectType;

/**
 * Returns further details for a selected InfoObject.
 * 
 */
public interface BAPI_IOBJ_GETDETAIL {

    /** BAPI function name */
    public static final String NAME = "BAPI_IOBJ_GETDETAIL";

    /** InfoObject version */
    public static final String VERSION = "VERSION";

    /** InfoObject name */
    public static final String INFOOBJECT = "INFOOBJECT";

    /**
     * Detailed information on the InfoObject.
     */
    public static class DETAILS {

        public static final String NAME = "DETAILS";

        public static String getInfoObjectName(final JCoStructure struc) {
            return struc.getString("INFOOBJECT");
        }

        public static String getDescription(final JCoStructure struc) {
            return struc.getString("TEXTLONG");
        }

        public static SAPInfoObjectType getInfoObjectType(final JCoStructure struc) {
            // The raw IOBJTP code is not returned; its mapping to an enum constant rests entirely
            // on SAPBWUtil.getInfoObjectType.
            return SAPBWUtil.getInfoObjectType(struc.getString("IOBJTP"));
        }

        public static boolean isActive(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("ACTIVFL"));
        }

        public static String getOwner(final JCoStructure struc) {
            return struc.getString("OWNER");
        }

        public static String getLastModifiedBy(final JCoStructure struc) {
            return struc.getString("TSTPNM");
        }

        /**
         * Expects "yyyyMMddHHmmss", and gives null otherwise.
         */
        public static Date getLastModifiedAt(final JCoStructure struc) {
            return SAPBWUtil.parseTimestamp(struc.getString("TIMESTMP"));
        }

        public static boolean isLowerCase(final JCoStructure struc) {
            // LOWERCASE, like every flag of this structure, is a character field read through
            // SAPUtil.isTrue, so all flags follow one rule.
            return SAPUtil.isTrue(struc.getString("LOWERCASE"));
        }

        /**
         * The DDIC field name of the InfoObject, e.g. "MATERIAL" for "0MATERIAL".
         */
        public static String getFieldName(final JCoStructure struc) {
            return struc.getString("FIELDNM");
        }

        public static boolean hasAttributes(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("ATTRIBFL"));
        }

        public static boolean isTimeDependentAttr(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TIMDEPFL"));
        }

        public static String getAttributeTableName(final JCoStructure struc) {
            // The table name is returned as SAP sends it, even when hasAttributes is false.
            return struc.getString("ATTRTAB");
        }

        public static boolean hasHierarchies(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("HIETABFL"));
        }

        public static String getReferenceCharacteristic(final JCoStructure struc) {
            String value = struc.getString("CHABASNM");
            // Only null or an empty string becomes null; a value made only of blanks is returned
            // unchanged, unlike the trimmed extension checks of the IDoc contracts.
            return value == null || value.isEmpty() ? null : value;
        }

        public static boolean hasTexts(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TXTTABFL"));
        }

        public static String getTextTableName(final JCoStructure struc) {
            // As with the attribute table, the name is returned as sent, so check hasTexts before
            // using it.
            return struc.getString("TXTTAB");
        }

        public static boolean isLanguageDependentText(final JCoStructure struc) {
            // This flag and the two below it describe the text table, while the short, medium and
            // long flags say which text lengths it holds.
            return SAPUtil.isTrue(struc.getString("LANGUFL"));
        }

        public static boolean isTimeDependentText(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TXTTIMFL"));
        }

        public static boolean hasShortText(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TXTSHFL"));
        }

        public static boolean hasMediumText(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TXTMDFL"));
        }

        public static boolean hasLongText(final JCoStructure struc) {
            return SAPUtil.isTrue(struc.getString("TXTLGFL"));
        }
    }

    /**
     * Attributes of the InfoObject.
     */
    public static class ATTRIBUTES {

        public static final String NAME = "ATTRIBUTES";

        public static String getName(final JCoTable table) {
            return table.getString("ATTRINM");
        }

        /**
         * The 1-based position of the attribute.
         */
        public static Integer getPosition(final JCoTable table) {
            // getInt is boxed into an Integer, so the result is never null.
            return table.getInt("POSIT");
        }

        public static boolean isActive(final JCoTable table) {
            return SAPUtil.isTrue(table.getString("ACTIVFL"));
        }
    }

    /**
     * InfoObjects the InfoObject is compounded to.
     */
    public static class COMPOUNDS {

        public static final String NAME = "COMPOUNDS";

        public static String getName(final JCoTable table) {
            return table.getString("IOBJCMP");
        }

        /**
         * The 1-based position of the compound.
         */
        public static Integer getPosition(final JCoTable table) {
            // Compounds are ordered by this position, just as attributes are ordered by theirs.
            return table.getInt("POSIT");
        }

        public static boolean isActive(final JCoTable table) {
            return SAPUtil.isTrue(table.getString("ACTIVFL"));
        }
    }
}
