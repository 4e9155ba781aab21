/*
 * Adapts an ISAPTableData to the BW readable interface. Row navigation and the index-based getters
 * pass straight through to the wrapped data. The name-based getters first look up the given name
 * in fieldIndex, then read the wrapped data by that field's technical name. setFieldList must be
 * called before any name lookup because fieldIndex is built there. setTrim is the only operation
 * that is not supported.
 */
package org.talend.sap.impl.bw.readable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableData;

public class SAPBWTableData implements ISAPBWTableDataReadable {
    
    /**
     * The wrapped table; its own column order and technical names are used as they are.
     */
    private final ISAPTableData data;
    protected List< ISAPBWTableField > fieldList;
    /**
     * Keyed by each field's getName value; the stored field supplies the technical name that the
     * wrapped data is read by.
     */
    protected Map< String, ISAPBWTableField > fieldIndex;
    
    public SAPBWTableData( final ISAPTableData data ) {
        this.data = data;
    }
    
    @Override
    public void firstRow() {
        this.data.firstRow();
    }

    @Override
    public int getColumnCount() {
        // Taken from the wrapped data, not from fieldList; the two counts are not checked against
        // each other.
        return this.data.getColumnCount();
    }

    @Override
    public ISAPBWTableField getField( final int index ) {
        // Indexes fieldList, while the index-based value getters read the column at that index of
        // the wrapped data, so the two agree only when fieldList follows the wrapped data's column
        // order.
        return this.fieldList.get( index );
    }

    @Override
    public ISAPBWTableField getField( final String name ) {
        // Returns null for a name that is not in the field list.
        return this.fieldIndex.get( name );
    }

    @Override
    public int getRowCount() {
        return this.data.getRowCount();
    }

    @Override
    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    @Override
    public boolean isFirstRow() {
        return this.data.isFirstRow();
    }

    @Override
    public boolean isLastRow() {
        return this.data.isLastRow();
    }

    @Override
    public void lastRow() {
        this.data.lastRow();
    }

    @Override
    public boolean nextRow() {
        return this.data.nextRow();
    }

    @Override
    public void setRow( final int row ) {
        this.data.setRow( row );
    }

    @Override
    public BigDecimal getBigDecimal( final int index ) throws SAPException {
        return this.data.getBigDecimal( index );
    }

    @Override
    public BigDecimal getBigDecimal( final String name ) throws SAPException {
        // For an unknown name fieldIndex.get returns null, and calling getTechnicalName on it
        // throws NullPointerException; every name-based getter below behaves the same way, as does
        // any lookup made before setFieldList.
        return this.data.getBigDecimal( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public BigInteger getBigInteger( final int index ) throws SAPException {
        return this.data.getBigInteger( index );
    }

    @Override
    public BigInteger getBigInteger( final String name ) throws SAPException {
        return this.data.getBigInteger( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Byte getByte( final int index ) throws SAPException {
        return this.data.getByte( index );
    }

    @Override
    public Byte getByte( final String name ) throws SAPException {
        return this.data.getByte( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Date getDate( final int index ) throws SAPException {
        return this.data.getDate( index );
    }

    @Override
    public Date getDate( final String name ) throws SAPException {
        return this.data.getDate( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Double getDouble( final int index ) throws SAPException {
        return this.data.getDouble( index );
    }

    @Override
    public Double getDouble( final String name ) throws SAPException {
        return this.data.getDouble( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Float getFloat( final int index ) throws SAPException {
        return this.data.getFloat( index );
    }

    @Override
    public Float getFloat( final String name ) throws SAPException {
        return this.data.getFloat( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Integer getInteger( final int index ) throws SAPException {
        return this.data.getInteger( index );
    }

    @Override
    public Integer getInteger( final String name ) throws SAPException {
        return this.data.getInteger( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Long getLong( final int index ) throws SAPException {
        return this.data.getLong( index );
    }

    @Override
    public Long getLong( final String name ) throws SAPException {
        return this.data.getLong( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public byte[] getRaw( final int index ) throws SAPException {
        return this.data.getRaw( index );
    }

    @Override
    public byte[] getRaw( final String name ) throws SAPException {
        return this.data.getRaw( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public Short getShort( final int index ) throws SAPException {
        return this.data.getShort( index );
    }

    @Override
    public Short getShort( final String name ) throws SAPException {
        return this.data.getShort( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public String getString( final int index ) throws SAPException {
        return this.data.getString( index );
    }

    @Override
    public String getString( final String name ) throws SAPException {
        return this.data.getString( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Deprecated
    @Override
    public Date getTime( final int index ) throws SAPException {
        return this.data.getTime( index );
    }

    @Deprecated
    @Override
    public Date getTime( final String name ) throws SAPException {
        return this.data.getTime( this.fieldIndex.get( name ).getTechnicalName() );
    }

    @Override
    public boolean isNull( final int index ) throws SAPException {        
        return this.data.isNull( index );
    }

    @Override
    public boolean isNull( final String name ) throws SAPException {
        // An unknown name throws NullPointerException here rather than reporting true.
        return this.data.isNull( this.fieldIndex.get( name ).getTechnicalName() );
    }
    
    @Override
    public void setTrim( final boolean isTrim ) {
        // Always throws, whatever the argument; the wrapped data's own trim setting is left
        // untouched.
        throw new UnsupportedOperationException();
    }

    public void setFieldList( final List< ISAPBWTableField > fieldList ) {
        
        this.fieldList = fieldList;
        // Capacity equals the field count with load factor 1.
        this.fieldIndex = new HashMap<>( fieldList.size(), 1 );
        
        for ( final ISAPBWTableField field : fieldList ) {
            // Keys are display names, not technical names, so a lookup by technical name fails
            // unless the two are equal; with duplicate names the later field wins.
            this.fieldIndex.put( field.getName(), field );
        }        
    }

}
