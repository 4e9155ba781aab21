/*
 * Declares the typed contract for reading and writing named fields of a parameter list, with every
 * accessor able to fail with SAPException. Nested data is reached through getStructure, which
 * returns another list of this same kind, and through getTable, which returns an
 * ISAPTableParameter.
 */
package org.talend.sap.model.bapi.parameter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.exception.SAPException;

public interface ISAPParameterList
{
    /**
     * The result has this same interface, so nested structures are read and written field by field
     * with these same methods, to any depth.
     */
    ISAPParameterList getStructure(String fieldName) throws SAPException;

    ISAPTableParameter getTable(String fieldName) throws SAPException;

    BigDecimal getBigDecimal(String fieldName) throws SAPException;

    BigInteger getBigInteger(String fieldName) throws SAPException;

    Byte getByte(String fieldName) throws SAPException;

    Date getDate(String fieldName) throws SAPException;

    Double getDouble(String fieldName) throws SAPException;

    Integer getInteger(String fieldName) throws SAPException;

    byte[] getRaw(String fieldName) throws SAPException;

    Short getShort(String fieldName) throws SAPException;

    /**
     * Both getTime and getDate return java.util.Date, so callers choose between them by what the
     * field holds, not by the Java type they get back.
     */
    Date getTime(String fieldName) throws SAPException;

    Object getValue(String fieldName) throws SAPException;

    /**
     * The overload is chosen at compile time from the argument's static type, so a bare null
     * literal matches all nine setValue methods and needs a cast to compile.
     */
    void setValue(String fieldName, BigDecimal bigDecimal) throws SAPException;

    void setValue(String fieldName, BigInteger bigInteger) throws SAPException;

    void setValue(String fieldName, Byte byteValue) throws SAPException;

    void setValue(String fieldName, byte[] byteArray) throws SAPException;

    void setValue(String fieldName, Date date) throws SAPException;

    void setValue(String fieldName, Double doubleValue) throws SAPException;

    void setValue(String fieldName, Integer integer) throws SAPException;

    void setValue(String fieldName, Short shortValue) throws SAPException;

    void setValue(String fieldName, String stringValue) throws SAPException;
}
