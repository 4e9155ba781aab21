/*
 * Declares a table-shaped parameter that adds row management and typed column writes to what
 * ISAPTableData already offers. Rows are added or removed through the row methods, and cells are
 * set either by column position or by field name. None of these methods takes a row number, so
 * which row is affected is state kept by the implementation between calls.
 */
package org.talend.sap.model.bapi.parameter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.talend.sap.exception.SAPException;
import org.talend.sap.model.table.ISAPTableData;

public interface ISAPTableParameter extends ISAPTableData
{
    /**
     * appendRow adds one row, while appendRows takes a count for adding several rows in a single
     * call.
     */
    void appendRow();

    void appendRows(int numRows);

    void deleteAllRows();

    /**
     * deleteRow takes no row argument, so the row it removes comes from the implementation's
     * current state rather than from the caller.
     */
    void deleteRow();

    /**
     * Each value type has one setter taking a column position and one taking a field name, so a
     * cell can be addressed either way.
     */
    void setValue(int columnIndex, BigDecimal bigDecimal) throws SAPException;

    void setValue(String fieldName, BigDecimal bigDecimal) throws SAPException;

    void setValue(int columnIndex, BigInteger bigInteger) throws SAPException;

    void setValue(String fieldName, BigInteger bigInteger) throws SAPException;

    void setValue(int columnIndex, Byte byteValue) throws SAPException;

    void setValue(String fieldName, Byte byteValue) throws SAPException;

    void setValue(int columnIndex, byte[] byteArray) throws SAPException;

    void setValue(String fieldName, byte[] byteArray) throws SAPException;

    void setValue(int columnIndex, Date date) throws SAPException;

    void setValue(String fieldName, Date date) throws SAPException;

    void setValue(String fieldName, Double doubleValue) throws SAPException;

    void setValue(int columnIndex, Double doubleValue) throws SAPException;

    void setValue(int columnIndex, Integer integer) throws SAPException;

    void setValue(String fieldName, Integer integer) throws SAPException;

    void setValue(int columnIndex, Short shortValue) throws SAPException;

    void setValue(String fieldName, Short shortValue) throws SAPException;

    /**
     * As with the other overloads, passing a null literal is ambiguous across the value types here
     * and needs a cast to pick one.
     */
    void setValue(int columnIndex, String stringValue) throws SAPException;

    void setValue(String fieldName, String stringValue) throws SAPException;
}
