/*
 * Reads rows of a JCo table whose first column carries each row as one fixed-width string, and
 * cuts field values out of that string by the offsets and lengths given to setOffsetIndex and
 * setLengthIndex. setFieldList, setOffsetIndex and setLengthIndex must be called before any row is
 * selected, because setRow fills the per-row value map that setFieldList creates. The cursor
 * methods move the row pointer and the JCo table together, and setRow caches every non-empty value
 * of the current row by field name. The typed getters read that cache, convert the string, and
 * wrap conversion failures in an SAPException naming the value, field, BAPI and table.
 */
package org.talend.sap.impl.model.table;

import com.sap.conn.jco.JCoTable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.talend.sap.exception.SAPException;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableData;
import org.talend.sap.model.table.ISAPTableField;

public class SAPTableData implements ISAPTableData {

   /**
    * Created once per instance and used by getDate for DATE fields.
    */
   private final DateFormat dateFormat;
   private final DateFormat timeFormat;
   /**
    * setRow moves this table's cursor too, so isFirstRow and isLastRow reflect the row last
    * selected here.
    */
   private final JCoTable data;
   /**
    * Index of the current row, -1 until a row is selected, so the first nextRow call lands on row
    * 0.
    */
   private int rowPointer;

   private List<ISAPTableField> fieldList;
   private Map<String, ISAPTableField> fieldIndex;
   /**
    * Width and start position of each field within the row string, keyed by field name and passed
    * to SAPUtil.extractFieldData.
    */
   private Map<String, Integer> lengthIndex;
   private Map<String, Integer> offsetIndex;
   /**
    * Values of the current row keyed by field name; a field absent here reads as null in every
    * getter and in isNull.
    */
   private Map<String, String> values;

   private String bapiName;
   private String tableName;

   /**
    * Passed as the trim flag to SAPUtil for STRING and RAW fields only; true unless setTrim
    * changes it.
    */
   private boolean trim;

   public SAPTableData(JCoTable data) {
      dateFormat = SAPUtil.createDateFormat();
      timeFormat = SAPUtil.createTimeFormat();

      trim = true;

      this.data = data;
      rowPointer = -1;
   }

   @Override
   public void firstRow() {
      // On an empty table no row is selected and the cached values stay as they were.
      if (!isEmpty()) {
         setRow(0);
      }
   }

   @Override
   public int getColumnCount() {
      return fieldList.size();
   }

   /**
    * Column indexes follow the order of the list given to setFieldList.
    */
   public ISAPTableField getField(int columnIndex) {
      return fieldList.get(columnIndex);
   }

   @Override
   public int getRowCount() {
      return data.getNumRows();
   }

   @Override
   public boolean isEmpty() {
      return data.isEmpty();
   }

   @Override
   public boolean isFirstRow() {
      return data.isFirstRow();
   }

   @Override
   public boolean isLastRow() {
      return data.isLastRow();
   }

   @Override
   public void lastRow() {
      if (!isEmpty()) {
         setRow(data.getNumRows() - 1);
      }
   }

   @Override
   public boolean nextRow() {
      // Stops at the last row: with 3 rows and rowPointer 2 it returns false without moving, and
      // from the initial -1 it selects row 0.
      if (!isEmpty() && (rowPointer != data.getNumRows() - 1)) {
         setRow(rowPointer + 1);
         return true;
      }
      return false;
   }

   @Override
   public void setRow(int rowIndex) {
      rowPointer = rowIndex;
      data.setRow(rowIndex);
      // Cleared before reading, so a null row string or skipped fields leave no value from the
      // previous row.
      values.clear();

      // Column 0 holds the whole row as one string, and every field is cut from it.
      String wa = data.getString(0); // Get work area

      // With no row string the whole row reads as nulls.
      if (wa == null) {
         return;
      }

      // Extract all values at once for better lookup
      String value;
      for (ISAPTableField field : fieldList) {
         // Only STRING and RAW take the trim setting; other types use the overload without it.
         if ((field.getType() == SAPType.STRING) || (field.getType() == SAPType.RAW)) {
            value = SAPUtil.extractFieldData(wa, field.getName(), offsetIndex, lengthIndex, trim);
         } else {
            value = SAPUtil.extractFieldData(wa, field.getName(), offsetIndex, lengthIndex);
         }
         // Empty extractions are not stored, so an empty field reads as null rather than as an
         // empty string.
         if ((value == null) || value.isEmpty()) {
            continue;
         }
         if (field.getType() == SAPType.DATE) {
            // DATE values that SAPUtil counts as empty dates are dropped, so they read as null
            // instead of failing to parse.
            if (!SAPUtil.isEmptyDate(value)) {
               values.put(field.getName(), value);
            }
         } else {
            values.put(field.getName(), value);
         }
      }
   }

   @Override
   public BigDecimal getBigDecimal(int columnIndex) throws SAPException {
      return getBigDecimal(fieldList.get(columnIndex).getName());
   }

   @Override
   public BigDecimal getBigDecimal(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         // The value passes through SAPUtil.fromNumericString before parsing, as in the other
         // numeric getters except getByte; a NumberFormatException becomes an SAPException
         // carrying the raw value.
         return new BigDecimal(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public BigInteger getBigInteger(int columnIndex) throws SAPException {
      return getBigInteger(fieldList.get(columnIndex).getName());
   }

   @Override
   public BigInteger getBigInteger(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return new BigInteger(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public Byte getByte(int columnIndex) throws SAPException {
      return getByte(fieldList.get(columnIndex).getName());
   }

   @Override
   public Byte getByte(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         // Unlike the other numeric getters, the raw value is parsed here without
         // SAPUtil.fromNumericString.
         return Byte.valueOf(value);
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public Date getDate(int columnIndex) throws SAPException {
      return getDate(fieldList.get(columnIndex));
   }

   @Override
   public Date getDate(String columnName) throws SAPException {
      // The name must be one given to setFieldList, because the field's type selects the parser.
      return getDate(fieldIndex.get(columnName));
   }

   protected Date getDate(ISAPTableField field) throws SAPException {
      String value = getValue(field.getName());
      if (value == null) {
         return null;
      }
      try {
         // The declared type picks the format: DATE uses dateFormat, TIME uses timeFormat, and any
         // other type fails with an SAPException naming that type.
         switch (field.getType()) {
            case DATE:
               return dateFormat.parse(value);
            case TIME:
               return timeFormat.parse(value);
            default:
               throw newParseException(field.getName(), value,
                  String.format("Field has type %s, but only DATE or TIME can be parsed!", field.getType().name()));
         }
      } catch (ParseException e) {
         throw newParseException(field.getName(), value, e.getMessage());
      }
   }

   @Override
   public Double getDouble(int columnIndex) throws SAPException {
      return getDouble(fieldList.get(columnIndex).getName());
   }

   @Override
   public Double getDouble(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return Double.valueOf(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public Float getFloat(int columnIndex) throws SAPException {
      return getFloat(fieldList.get(columnIndex).getName());
   }

   @Override
   public Float getFloat(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return Float.valueOf(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public Integer getInteger(int columnIndex) throws SAPException {
      return getInteger(fieldList.get(columnIndex).getName());
   }

   @Override
   public Integer getInteger(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return Integer.valueOf(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public Long getLong(int columnIndex) throws SAPException {
      return getLong(fieldList.get(columnIndex).getName());
   }

   @Override
   public Long getLong(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return Long.valueOf(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public byte[] getRaw(int columnIndex) throws SAPException {
      return getRaw(fieldList.get(columnIndex).getName());
   }

   @Override
   public byte[] getRaw(String columnName) throws SAPException {
      String value = getValue(columnName);
      // Converts with the platform default charset through String.getBytes.
      return (value != null) ? value.getBytes() : null;
   }

   @Override
   public Short getShort(int columnIndex) throws SAPException {
      return getShort(fieldList.get(columnIndex).getName());
   }

   @Override
   public Short getShort(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         return Short.valueOf(SAPUtil.fromNumericString(value));
      } catch (NumberFormatException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   @Override
   public String getString(int columnIndex) throws SAPException {
      return getString(fieldList.get(columnIndex).getName());
   }

   @Override
   public String getString(String columnName) throws SAPException {
      return getValue(columnName);
   }

   @Deprecated
   @Override
   public Date getTime(int columnIndex) throws SAPException {
      return getTime(fieldList.get(columnIndex).getName());
   }

   @Deprecated
   @Override
   public Date getTime(String columnName) throws SAPException {
      String value = getValue(columnName);
      if (value == null) {
         return null;
      }
      try {
         // Parses with the time format whatever the field's type, unlike getDate.
         return timeFormat.parse(value);
      } catch (ParseException e) {
         throw newParseException(columnName, value, e.getMessage());
      }
   }

   /**
    * Reads only the cache filled by setRow, so names outside the field list also yield null.
    */
   protected String getValue(String columnName) {
      return values.get(columnName);
   }

   @Override
   public boolean isNull(int columnIndex) throws SAPException {
      return isNull(fieldList.get(columnIndex).getName());
   }

   @Override
   public boolean isNull(String columnName) throws SAPException {
      return getValue(columnName) == null;
   }

   /**
    * Takes effect from the next setRow call; values already cached were extracted with the old
    * setting.
    */
   public void setTrim(boolean trim) {
      this.trim = trim;
   }

   protected SAPException newParseException(String columnName, String columnValue, String message) {
      // Error code and group are fixed at -1, and bapiName and tableName are whatever the setters
      // last stored, null if never set.
      return SAPException.newBuilder().errorCode(-1).errorGroup(-1)
         .errorMessage(String.format("Value '%s' of field '%s' could not be parsed: %s", columnValue, columnName, message))
         .bapiName(bapiName).tableName(tableName).build();
   }

   public void setBapiName(String bapiName) {
      this.bapiName = bapiName;

   }

   public void setFieldList(List<ISAPTableField> fieldList) {
      this.fieldList = fieldList;
      // Rebuilt on each call; when two fields share a name, the later one wins.
      fieldIndex = new HashMap<>();
      // Capacity equal to the field count with load factor 1 lets the map hold one value per field
      // without resizing: for 5 fields the table rounds to 8 slots and resizes only past 8
      // entries.
      values = new HashMap<>(fieldList.size(), 1);
      for (ISAPTableField field : fieldList) {
         fieldIndex.put(field.getName(), field);
      }
   }

   public void setLengthIndex(Map<String, Integer> lengthIndex) {
      this.lengthIndex = lengthIndex;
   }

   public void setOffsetIndex(Map<String, Integer> offsetIndex) {
      this.offsetIndex = offsetIndex;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }
}
