/*
 * Exposes the current row of an IGenericData source as typed values. Each getter reads the raw
 * string for a field, returns null when there is none, and converts the rest. Numeric types other
 * than Byte are first normalised by SAPUtil.fromNumericString. Date and time parsing is chosen by
 * the field's type from getType. Any conversion failure is reported through newParseException,
 * which lists every current field value. hasNextRow both moves the row cursor and counts rows.
 */
package org.talend.sap.impl.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.talend.sap.IGenericDataAccess;
import org.talend.sap.impl.SAPUtil;
import org.talend.sap.internal.IGenericData;

/**
 * Abstraction of IGenericDataAccess, needs some internal implementations of existing SAP objects.
 */
public abstract class AbstractDataAccess implements IGenericDataAccess {

   /**
    * DateFormat keeps parse state, so each instance holds its own formatters, and one instance
    * should not parse from several threads at once.
    */
   private final DateFormat dateFormat = SAPUtil.createDateFormat();

   private final DateFormat timeFormat = SAPUtil.createTimeFormat();

   private final IGenericData data;

   /**
    * Counts the hasNextRow calls that returned true; it starts at zero and is never reset.
    */
   private int rowCount;

   /**
    * Just delegates the IGenericData implementor.
    */
   protected AbstractDataAccess(IGenericData data) {
      this.data = data;
      this.rowCount = 0;
   }

   @Override
   public BigDecimal getBigDecimal(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return new BigDecimal(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public BigInteger getBigInteger(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return new BigInteger(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Byte getByte(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         // Unlike the other numeric getters, the raw value goes straight to Byte.valueOf without
         // fromNumericString normalisation.
         return Byte.valueOf(value);
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Date getDate(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         // DATE fields use the date format and TIME fields the time format; any other type throws,
         // so a field must carry one of these two types to be read as a Date.
         switch (getType(fieldName)) {
         case DATE:
            return dateFormat.parse(value);
         case TIME:
            return timeFormat.parse(value);
         default:
            throw new RuntimeException(String.format("Field '%s' has type %s, but only DATE or TIME types can be parsed!", fieldName, getType(fieldName).name()));
         }
      }
      catch (ParseException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Double getDouble(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return Double.valueOf(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Float getFloat(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return Float.valueOf(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Integer getInteger(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return Integer.valueOf(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public Long getLong(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return Long.valueOf(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public byte[] getRaw(String fieldName) {
      String value = data.getValue(fieldName);
      // String.getBytes() uses the platform default charset, so the bytes can differ between
      // systems.
      return value != null ? value.getBytes() : null;
   }

   @Override
   public int getRowCount() {
      return rowCount;
   }

   @Override
   public Short getShort(String fieldName) {
      String value = data.getValue(fieldName);
      if (value == null) {
         return null;
      }
      try {
         return Short.valueOf(SAPUtil.fromNumericString(value));
      }
      catch (NumberFormatException e) {
         throw newParseException(fieldName, value, e.getMessage());
      }
   }

   @Override
   public String getString(String fieldName) {
      return data.getValue(fieldName);
   }

   @Override
   public boolean hasNextRow() {
      // The row counter only grows when another row exists; three true results followed by false
      // leave getRowCount at 3.
      boolean more = data.hasMore();
      if (more) {
         rowCount += 1;
      }
      return more;
   }

   @Override
   public boolean isNull(String fieldName) {
      // A field counts as null exactly when the source reports no value for it.
      return !data.hasValue(fieldName);
   }

   /**
    * Helper method to create a uniform RuntimeException in case of parsing problems.
    */
   protected RuntimeException newParseException(String fieldName, String value, String message) {
      // Collects the failing value, the field name, the parser message and every current
      // name:value pair into one message.
      StringBuilder sb = new StringBuilder()
            .append("Value '").append(value)
            .append("' of field '").append(fieldName)
            .append("' could not be parsed: ").append(message)
            .append("\nCurrent values (name and value separated by a colon):");

      // print all the fields and its current value.
      for (Map.Entry<String, String> entry : data.getValues().entrySet()) {
         sb.append("\n");
         sb.append(entry.getKey());
         sb.append(":");
         sb.append(entry.getValue());
      }
      // The exception is thrown here rather than returned, so a caller's "throw
      // newParseException(...)" ends in this throw.
      throw new RuntimeException(sb.toString());
   }

}
