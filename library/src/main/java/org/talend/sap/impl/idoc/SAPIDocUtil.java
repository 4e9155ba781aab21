/*
 * Holds shared IDoc constants, the mapping from IDoc field data types to SAPType, and helpers for
 * padding fixed-width values and for the poison package. The poison package carries a reserved
 * TID, so a producer can enqueue getPoisonPackage() to mark the end of reception and consumers
 * detect it with isPoison(), as SAPIDocTransaction.enqueue does before waiting for a commit.
 */
package org.talend.sap.impl.idoc;

import java.util.HashMap;
import java.util.Map;

import org.talend.sap.idoc.ISAPIDocPackage;
import org.talend.sap.model.SAPType;

public class SAPIDocUtil {

   static final int DEFAULT_IDOC_CAPACITY = 8 * 1024;

   static final long DEFAULT_IDOC_TRANSACTION_ABORT_TIMEOUT = 60 * 1000L;

   static final char SEGMENT_SEPARATOR = '\n';

   private static final char BLANK = ' ';

   private static final char ZERO = '0';

   /**
    * Reserved TID that marks the poison package; isPoison compares only against this value.
    */
   private static final String POISON_TID = "__POISON__";

   private static final Map<String, SAPType> IDOC_FIELD_TYPE_MAPPING = new HashMap<String, SAPType>();

   /**
    * Static initializer of the mapping between IDoc field data type and Talend data type.
    */
   static {
      IDOC_FIELD_TYPE_MAPPING.put("CHAR", SAPType.STRING);
      IDOC_FIELD_TYPE_MAPPING.put("CLNT", SAPType.STRING);
      IDOC_FIELD_TYPE_MAPPING.put("CUKY", SAPType.STRING);
      IDOC_FIELD_TYPE_MAPPING.put("CURR", SAPType.BIG_DECIMAL);
      IDOC_FIELD_TYPE_MAPPING.put("DATS", SAPType.DATE);
      IDOC_FIELD_TYPE_MAPPING.put("DEC", SAPType.BIG_DECIMAL);
      IDOC_FIELD_TYPE_MAPPING.put("FLTP", SAPType.DOUBLE);
      IDOC_FIELD_TYPE_MAPPING.put("INT1", SAPType.BYTE);
      IDOC_FIELD_TYPE_MAPPING.put("INT2", SAPType.SHORT);
      IDOC_FIELD_TYPE_MAPPING.put("INT4", SAPType.INTEGER);
      IDOC_FIELD_TYPE_MAPPING.put("LANG", SAPType.STRING);
      IDOC_FIELD_TYPE_MAPPING.put("NUMC", SAPType.BIG_INTEGER);
      IDOC_FIELD_TYPE_MAPPING.put("QUAN", SAPType.BIG_DECIMAL);
      IDOC_FIELD_TYPE_MAPPING.put("TIMS", SAPType.TIME);
      IDOC_FIELD_TYPE_MAPPING.put("UNIT", SAPType.STRING);
   }

   /**
    * Copies the values and pads it with blanks until the char array is filled.
    */
   public static char[] copyAndPad(char[] array, String value) {
      // Fills the given array in place and returns it; the value must not be longer than the
      // array, or arraycopy throws IndexOutOfBoundsException. For an array of length 5 and value
      // "AB", the result is "AB" followed by three blanks.
      System.arraycopy(value.toCharArray(), 0, array, 0, value.length());
      for (int i = value.length(); i < array.length; i++) {
         array[i] = SAPIDocUtil.BLANK;
      }
      return array;
   }

   public static SAPType getIDocFieldType(String dataType) {
      SAPType type = IDOC_FIELD_TYPE_MAPPING.get(dataType);
      // Data types without a mapping, including null, fall back to STRING.
      return type != null ? type : SAPType.STRING;
   }

   public static SAPIDocPackage getPoisonPackage() {
      // Only the TID identifies this package; the null first argument and the zero are not checked
      // by isPoison.
      return new SAPIDocPackage(null, POISON_TID, 0);
   }

   /**
    * Poison packages indicate a finished IDoc reception.
    */
   public static boolean isPoison(ISAPIDocPackage idocPackage) {
      // Calling equals on the constant means a package with a null TID yields false instead of
      // throwing.
      return POISON_TID.equals(idocPackage.getTID());
   }

   /**
    * Hide the constructor in an util class.
    */
   private SAPIDocUtil() {
   }

}
