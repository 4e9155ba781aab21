/*
 * Names the InfoProvider read function with its import tables for characteristics, key figures and
 * filter ranges, and its export tables for data layout and data.
 */
package org.talend.sap.contract.bw;

public interface Z_TLDBI74_READ_INFOPROV {

    /** Function name */
    public static final String NAME = "Z_TLDBI74_READ_INFOPROV";

    /** Characteristics */
    public static final String IMPORT_TABLE_CHARACTERISTICS = "IT_SFC";

    /** Key figures */
    public static final String IMPORT_TABLE_KEY_FIGURES = "IT_SFK";

    /** Filter options */
    public static final String IMPORT_TABLE_FILTER_OPTIONS = "IT_RANGE";

    /** Data layout */
    public static final String EXPORT_TABLE_DATA_LAYOUT = "ET_DATALAYOUT";

    /** Data */
    public static final String EXPORT_TABLE_DATA = "ET_RFCDATA";

}
