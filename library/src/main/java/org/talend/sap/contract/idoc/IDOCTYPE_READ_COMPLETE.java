/*
 * Names the IDOCTYPE_READ_COMPLETE function and reads its results. The readers cover the PE_HEADER
 * structure and the PT_SEGMENTS, PT_FIELDS and PT_FVALUES tables. Table readers read only the
 * current row, so the caller moves the row. Field and value rows carry the same SEGMENTTYP column
 * as SEGMENTS.getTypeName, which lets a caller match them to their segment, and value rows also
 * carry FIELDNAME to match them to a field.
 */
package org.talend.sap.contract.idoc;

import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

/**
 * Returns the complete structure of an IDoc type: header, segments, fields and field values.
 * 
 */
public interface IDOCTYPE_READ_COMPLETE {

    /** BAPI function name */
    public static final String NAME = "IDOCTYPE_READ_COMPLETE";

    /**
     * IDoc type header.
     */
    public static class HEADER {

        /**
         * HEADER reads the single export structure, not a table, so it needs no row position.
         */
        public static final String NAME = "PE_HEADER";

        public static String getDescription(final JCoStructure structure) {
            return structure.getString("DESCRP");
        }

        /**
         * A blank extension gives null, the mark of a basic type.
         */
        public static String getExtensionName(final JCoStructure structure) {
            final String value = structure.getString("CIMTYP");
            // Unlike getReferenceCharacteristic of the InfoObject contract, blanks are trimmed
            // before the test, so a space-filled CIMTYP also gives null.
            return value == null || value.trim().isEmpty() ? null : value;
        }

        public static String getName(final JCoStructure structure) {
            return structure.getString("IDOCTYP");
        }

        public static String getRelease(final JCoStructure structure) {
            return structure.getString("RELEASED");
        }
    }

    /**
     * Segments in definition order; a parent segment comes before its children.
     */
    public static class SEGMENTS {

        public static final String NAME = "PT_SEGMENTS";

        public static String getDefinitionName(final JCoTable table) {
            return table.getString("SEGMENTDEF");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("DESCRP");
        }

        /**
         * Character flag "X" when the occurrence of the segment group counts.
         */
        public static String getGroupRequiredFlag(final JCoTable table) {
            return table.getString("GRP_MUSTFL");
        }

        public static int getHierarchyLevel(final JCoTable table) {
            // Together with the order of the rows, where a parent precedes its children, the level
            // lets a caller rebuild the segment tree.
            return table.getInt("HLEVEL");
        }

        public static int getLength(final JCoTable table) {
            return table.getInt("SEGLEN");
        }

        public static long getMaxGroupOccurrence(final JCoTable table) {
            // The occurrence limits are read as long values, while the level, length and number
            // are read as int values.
            return table.getLong("GRP_OCCMAX");
        }

        public static long getMaxOccurrence(final JCoTable table) {
            return table.getLong("OCCMAX");
        }

        public static long getMinGroupOccurrence(final JCoTable table) {
            return table.getLong("GRP_OCCMIN");
        }

        public static long getMinOccurrence(final JCoTable table) {
            return table.getLong("OCCMIN");
        }

        /**
         * One-based segment number.
         */
        public static int getNumber(final JCoTable table) {
            return table.getInt("NR");
        }

        /**
         * Character flag "X" when the segment starts a segment group.
         */
        public static String getParentFlag(final JCoTable table) {
            // Flags are returned as raw strings, and testing them against "X" is left to the
            // caller.
            return table.getString("PARFLG");
        }

        public static String getParentSegmentName(final JCoTable table) {
            return table.getString("PARSEG");
        }

        public static String getQualifierFlag(final JCoTable table) {
            return table.getString("QUALIFIER");
        }

        public static String getRequiredFlag(final JCoTable table) {
            return table.getString("MUSTFL");
        }

        public static String getTypeName(final JCoTable table) {
            return table.getString("SEGMENTTYP");
        }
    }

    /**
     * Segment fields.
     */
    public static class FIELDS {

        public static final String NAME = "PT_FIELDS";

        public static String getDataType(final JCoTable table) {
            return table.getString("DATATYPE");
        }

        public static String getDescription(final JCoTable table) {
            return table.getString("DESCRP");
        }

        public static int getLength(final JCoTable table) {
            // EXTLEN is the external length, which a caller can add to getOffset to find where the
            // field ends.
            return table.getInt("EXTLEN");
        }

        public static String getName(final JCoTable table) {
            return table.getString("FIELDNAME");
        }

        /**
         * One-based position of the field's first character in the whole data record.
         */
        public static int getOffset(final JCoTable table) {
            // Being one-based, a field at the start of the record has offset 1, so subtract 1 for
            // a zero-based index.
            return table.getInt("BYTE_FIRST");
        }

        public static String getSegmentTypeName(final JCoTable table) {
            return table.getString("SEGMENTTYP");
        }
    }

    /**
     * Allowed field values, in the order of the fields.
     */
    public static class VALUES {

        public static final String NAME = "PT_FVALUES";

        public static String getDescription(final JCoTable table) {
            return table.getString("DESCRP");
        }

        public static String getFieldName(final JCoTable table) {
            return table.getString("FIELDNAME");
        }

        public static String getSegmentTypeName(final JCoTable table) {
            return table.getString("SEGMENTTYP");
        }

        public static String getValue(final JCoTable table) {
            // FLDVALUE_L is returned unchanged, with no trimming or null mapping.
            return table.getString("FLDVALUE_L");
        }
    }
}
