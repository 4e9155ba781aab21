/*
 * Defines a fixed set of four parameter kinds, with no behaviour.
 */
package org.talend.sap;

public enum SAPParameterType {

    /**
     * Declaration order sets each constant's ordinal, starting at zero.
     */
    IMPORT, CHANGING, TABLES, EXPORT;

}
