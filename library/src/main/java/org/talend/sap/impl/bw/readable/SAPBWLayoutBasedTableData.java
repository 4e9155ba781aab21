/*
 * Reads records forward only from a JCoTable in which each row carries a continuation flag in
 * column 0 and a chunk of characters in column 1. nextRow joins the chunks until it reaches a row
 * without the flag, then cuts each field's text out of the joined line using the per-field offset
 * and length maps. When the current package runs out, nextRow asks the SAPBWService whether data
 * has ended or fetches the next package. Values are kept as strings keyed by field name, and the
 * typed getters parse them on demand. The setters for table, function, field list, offsets and
 * lengths must all run before the first nextRow.
 */
package org.talend.sap.impl.bw.readable;

import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.bw.ISAPBWTableDataReadable;
import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.impl.service.SAPBWService;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.bw.ISAPBWTableField;
import org.talend.sap.model.table.ISAPTableField;

public class SAPBWLayoutBasedTableData implements ISAPBWTableDataReadable {
    
    /**
     * java.text.DateFormat keeps state while parsing, so these per-reader instances must not be
     * shared across threads; getDate and getTime parse DATE and TIME values with them.
     */
    private final DateFormat dateFormat = SAPUtil.createDateFormat();
    private final DateFormat timeFormat = SAPUtil.createTimeFormat();
    private final SAPBWService bwService;
    private JCoFunction function;
    private JCoTable table;
    private boolean commit;
    /**
     * Passed unchanged to SAPBWService.nextPackage whenever the next package is requested.
     */
    private boolean isPartnerReleaseGreaterThan74;

    /**
     * Maps each field name to its position in fieldList for getField(String); built by
     * setFieldList.
     */
    private Map< String, Integer > fieldIndex;
    private List< ISAPBWTableField > fieldList;
    private List< String > fieldNames;
    private Map< String, Integer > lengthIndex;
    private Map< String, Integer > offsetIndex;
    /**
     * Index of the current JCoTable row within the current package. It starts at -1 so the first
     * nextRow lands on row 0, and after a multi-row record it points at the last chunk that was
     * read.
     */
    private int rowPointer;
    /**
     * Reused for every record: nextRow empties it, then appends the chunks of the current record.
     */
    private final StringBuilder lineBuilder;
    /**
     * Holds the current record's values keyed by field name. Only non-empty values are stored, so
     * a missing key reads as null in every getter and in isNull.
     */
    private Map< String, String > values;
    
    public SAPBWLayoutBasedTableData( final SAPBWService bwService ) {
        
        this.bwService = bwService;
        
        rowPointer = -1;
        lineBuilder = new StringBuilder( 1020 );
    }
    
    @Override
    public void firstRow() {
        // Only forward reading through nextRow is supported; this method and the other positioning
        // methods always throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getColumnCount() {
        // Requires setFieldList to have run; before that fieldList is null.
        return fieldList.size();
    }

    @Override
    public ISAPBWTableField getField( final int index ) {
        
        // Only the upper bound is checked; a negative index reaches fieldList.get, which throws
        // IndexOutOfBoundsException.
        if ( index > fieldList.size() - 1 ) {
            throw new RuntimeException( String.format( "The table data provides only %d columns - possible columns: %s", fieldList.size(), fieldNames.toString() ) );
        }
             
        return fieldList.get( index );
    }

    @Override
    public ISAPBWTableField getField( final String name ) {
        
        final Integer index = fieldIndex.get( name );
        
        if ( index == null ) {
            throw new RuntimeException( String.format( "The table data provides no column with name '%s' - possible columns: %s", name, fieldNames ) );
        }
        
        return getField( index );
    }

    @Override
    public int getRowCount() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEmpty() {
        // Reflects only the table's current package, not whether more packages remain.
        return table.isEmpty();
    }

    @Override
    public boolean isFirstRow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isLastRow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void lastRow() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean nextRow() {
        
        /*
         * Delete previous row
         */
        
        this.values.clear();
        
        /*
         * Forward index to the next row
         */
        
        this.rowPointer++;
        
        /*
         * If end of table or package reached, fetch more data
         */
        
        if ( this.rowPointer > this.table.getNumRows() - 1 ) {
            
            /*
             * Check for end of data
             */
            
            if ( this.bwService.isEndOfData( this.function, this.commit ) || this.table.isEmpty() ) {
                // isEndOfData is consulted first, so an empty first package ends the read (and its
                // transaction) the way the end of data does. No further package is requested.
                return false;
            }
            
            /*
             * Fetch more data
             */
            
            try {
                
                // The same table reference is read again after this call, so the code relies on
                // the new package being placed in the table held here.
                this.bwService.nextPackage( this.function, this.commit, this.isPartnerReleaseGreaterThan74 );
                
            } catch ( final SAPException ex ) {
                // nextRow declares no checked exception, so the SAPException is wrapped in a
                // RuntimeException that carries its text.
                throw new RuntimeException( String.format( "Next data package could not be requested: %s", ex ) );
            }
            
            /*
             * After fetching a new package the table can still be empty
             */
            
            if ( this.table.isEmpty() ) {
                
                // The result is ignored; the method returns false whatever this call reports.
                this.bwService.isEndOfData( this.function, this.commit );
                
                return false;
            }
            
            // Reading of the new package starts at its first row.
            this.rowPointer = 0;
        }
        
        /*
         * Set row pointer
         */
        
        this.table.setRow( this.rowPointer );
        
        /*
         * Determine row data by appending lines if applicable
         */
        
        this.lineBuilder.setLength( 0 );
        
        // Column 1 of each table row holds one chunk of the record's character data.
        this.lineBuilder.append( this.table.getCharArray( 1 ) );
        
        // A true flag in column 0 means the record continues on the next row, so chunks are
        // appended until a row without the flag. Example: rows 3 and 4 are flagged and row 5 is
        // not, which gives chunks 3+4+5 and leaves rowPointer at 5, so the next call starts at 6.
        while ( SAPUtil.isTrue( this.table.getString( 0 ) ) ) {
            
            this.rowPointer++;
            
            this.table.setRow( this.rowPointer );
            
            this.lineBuilder.append( this.table.getCharArray( 1 ) );
        }
        
        /*
         * Determine fields
         */
        
        final String line = this.lineBuilder.toString();
        
        String value;
        
        for ( final ISAPTableField field : this.fieldList ) {
            
            // Cuts the field's text out of the joined line using the offset and length stored
            // under its name in offsetIndex and lengthIndex.
            value = SAPUtil.extractFieldData( line, field.getName(), this.offsetIndex, this.lengthIndex );
            
            // Null or empty values are not stored, so the field reads as null.
            if ( value == null || value.isEmpty() ) {
                // Nothing to do
            } else if ( field.getType() == SAPType.DATE ) {
                // A DATE value that SAPUtil.isEmptyDate reports as empty is also left out, so
                // getDate returns null instead of trying to parse it.
                if ( !SAPUtil.isEmptyDate( value ) ) {
                    this.values.put( field.getName(), value );
                }
            } else {
                this.values.put( field.getName(), value );
            }
        }
        
        return true;
    }

    @Override
    public void setRow( final int row ) {
        throw new UnsupportedOperationException();        
    }

    @Override
    public BigDecimal getBigDecimal( final int index ) throws SAPException {
        return getBigDecimal( getField( index ).getName() );
    }

    @Override
    public BigDecimal getBigDecimal( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            
            // SAPUtil.fromNumericString normalizes the raw text first. A NumberFormatException
            // becomes an SAPException naming the field and the value; the other numeric getters
            // follow the same pattern.
            return new BigDecimal( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public BigInteger getBigInteger( final int index ) throws SAPException {
        return getBigInteger( getField( index ).getName() );
    }

    @Override
    public BigInteger getBigInteger( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            return new BigInteger( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public Byte getByte( final int index ) throws SAPException {
        return getByte( getField( index ).getName() );
    }

    @Override
    public Byte getByte( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            // Unlike the other numeric getters, the value goes to Byte.valueOf without passing
            // through SAPUtil.fromNumericString.
            return Byte.valueOf( value );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public Date getDate( final int index ) throws SAPException {
        return getDate( getField( index ) ); 
    }

    @Override
    public Date getDate( final String name ) throws SAPException {
        return getDate( getField( name ) );
    }

    /**
     * Chooses the parser by the field's declared type: DATE uses dateFormat, TIME uses timeFormat,
     * and any other type raises an SAPException.
     */
    protected Date getDate( final ISAPTableField field ) throws SAPException {
        
        final String value = getValue( field.getName() );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            
            switch ( field.getType() ) {
                case DATE:
                    return this.dateFormat.parse( value );
                case TIME:
                    return this.timeFormat.parse( value );
                default:
                    // This SAPException is thrown inside the try but is not a ParseException, so
                    // it leaves the method unchanged.
                    throw newParseException( field.getName(), 
                                             value,
                                             String.format( "Field has type %s, but only DATE or TIME can be parsed!", field.getType().name() ) );
            }
            
        } catch ( final ParseException ex ) {
            
            throw newParseException( field.getName(), value, ex.getMessage() );
        }
    }

    @Override
    public Double getDouble( final int index ) throws SAPException {
        return getDouble( getField( index ).getName() );
    }

    @Override
    public Double getDouble( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {

            return Double.valueOf( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public Float getFloat( final int index ) throws SAPException {
        return getFloat( getField( index ).getName() );
    }

    @Override
    public Float getFloat( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            return Float.valueOf( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public Integer getInteger( final int index ) throws SAPException {
        return getInteger( getField( index ).getName() );
    }

    @Override
    public Integer getInteger( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            return Integer.valueOf( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public Long getLong( final int index ) throws SAPException {
        return getLong( getField( index ).getName() );
    }

    @Override
    public Long getLong( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            return Long.valueOf( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public byte[] getRaw( final int index ) throws SAPException {
        return getRaw( getField( index ).getName() );
    }

    @Override
    public byte[] getRaw( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        // String.getBytes without an argument encodes with the platform default charset.
        return value != null ? value.getBytes() : null;
    }

    @Override
    public Short getShort( final int index ) throws SAPException {
        return getShort( getField( index ).getName() );
    }

    @Override
    public Short getShort( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            return Short.valueOf( SAPUtil.fromNumericString( value ) );
            
        } catch ( final NumberFormatException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }

    @Override
    public String getString( final int index ) throws SAPException {
        // Calls fieldList.get directly instead of getField, so an index out of range gives
        // IndexOutOfBoundsException rather than the message listing the columns.
        return getString( this.fieldList.get( index ).getName() );
    }

    @Override
    public String getString( final String name ) throws SAPException {
        return getValue( name );
    }

    @Deprecated
    @Override
    public Date getTime( final int index ) throws SAPException {
        return getTime( getField( index ).getName() );
    }

    @Deprecated
    @Override
    public Date getTime( final String name ) throws SAPException {
        
        final String value = getValue( name );
        
        if ( value == null ) {
            return null;
        }
        
        try {
            // Always parses with timeFormat, whatever the field's type, unlike getDate.
            return this.timeFormat.parse( value );
            
        } catch ( final ParseException ex ) {
            
            throw newParseException( name, value, ex.getMessage() );
        }
    }
    
    protected String getValue( final String fieldName ) {
        // Returns null both for a field with no value in the current record and for an unknown
        // name.
        return this.values.get( fieldName );
    }

    @Override
    public boolean isNull( int index ) throws SAPException {        
        return isNull( getField( index ).getName() );
    }

    @Override
    public boolean isNull( String name ) throws SAPException {
        
        // True for any name without a stored value, including names that are not in the field
        // list.
        return this.values.get( name ) == null;
    }
    
    @Override
    public void setTrim( boolean isTrim ) {
        throw new UnsupportedOperationException();
    }
    
    protected SAPException newParseException( final String fieldName,
                                              final String fieldValue,
                                              final String message ) {
        
        // Reads the function name, so setFunction must have run before any parse error can be
        // reported.
        return SAPException.newBuilder()
            .errorCode( -1 )
            .errorGroup( -1 )
            .errorMessage( String.format( "Value '%s' of field '%s' could not be parsed: %s", fieldValue, fieldName, message ) )
            .bapiName( this.function.getName() )
            .build();        
    }

    public void setCommit( final boolean commit ) {
        this.commit = commit;
    }

    public void setFieldList( final List< ISAPBWTableField > fieldList ) {
        
        this.fieldList = fieldList;
        
        // Capacity equals the field count with load factor 1. values is created only here, and
        // nextRow clears it, so this setter must run before the first nextRow.
        this.values = new HashMap<>( fieldList.size(), 1 );
        
        this.fieldIndex = new HashMap<>( fieldList.size(), 1 );
        
        this.fieldNames =  new ArrayList<>( fieldList.size() );
        
        for ( int i = 0; i < fieldList.size(); i++ ) {
            
            // With duplicate names, the later index replaces the earlier one in fieldIndex, while
            // fieldNames keeps both entries.
            this.fieldIndex.put( fieldList.get( i ).getName(), i );
            
            this.fieldNames.add( fieldList.get( i ).getName() );
        }
    }

    public void setFunction( final JCoFunction function ) {
        this.function = function;
    }

    public void setPartnerReleaseGreaterThan74( final boolean isPartnerReleaseGreaterThan74 ) {
        this.isPartnerReleaseGreaterThan74 = isPartnerReleaseGreaterThan74;
    }

    /**
     * Length values keyed by field name, read by SAPUtil.extractFieldData for every record.
     */
    public void setLengthIndex( final Map< String, Integer > lengthIndex ) {
        this.lengthIndex = lengthIndex;
    }

    /**
     * Offset values keyed by field name, read by SAPUtil.extractFieldData for every record.
     */
    public void setOffsetIndex( final Map< String, Integer > offsetIndex ) {
        this.offsetIndex = offsetIndex;
    }

    public void setTable( final JCoTable table ) {
        // nextRow keeps reading this same table reference across packages.
        this.table = table;
    }

}
