package org.talend.sap.impl.idoc.record;

/**
 * All application data is stored in each data record line.
 */
public enum SAPIDocDataRecord implements SAPIDocRecordField {

   /**
    * Name of the segment.
    * Important: Segments must be inserted in the table so that master/child segments are in the correct order.
    */
   SEGMENT_NAME("SEGNAM", 0, 30),

   /** Client identifier in the SAP system. */
   CLIENT("MANDT", 30, 3),

   /** Reference to the IDoc control record. */
   DOCUMENT_NUMBER("DOCNUM", 33, 16),

   /**
    * Counter which increases infinitively from 0 to 999999.
    * It starts from the beginning after 999999 is reached.
    */
   SEGMENT_NUMBER("SEGNUM", 49, 6),

   /**
    * The segment number of the parent segment.
    * For segments at the first level this is equal to the actual number.
    */
   PARENT_SEGMENT_NUMBER("PSGNUM", 55, 6),

   /** Hierarchy level in idoc segment structure. */
   HIERARCHY_LEVEL("HLEVEL", 61, 2),

   /** Segment data: Direct field value access without reference. */
   APPLICATION_DATA("SDATA", 63, 1000);

   /**
    * The sum of all field lengths, including the full application data.
    */
   public static final int MAX_RECORD_SIZE;

   public static final int MIN_RECORD_SIZE;

   /**
    * Offsets are contiguous, e.g. DOCUMENT_NUMBER at 33 = 30 + 3; APPLICATION_DATA ends at 63 +
    * 1000 = 1063.
    */
   private final String fieldName;

   private final int offset;

   private final int length;

   /**
    * Static initializer of the MAX_RECORD_SIZE and MIN_RECORD_SIZE.
    */
   static {
      // Gives MAX_RECORD_SIZE 1063 and MIN_RECORD_SIZE 1063 - 1000 = 63, the length of a record
      // without segment data.
      int length = 0;
      for (SAPIDocDataRecord recordField : SAPIDocDataRecord.values()) {
         length += recordField.length();
      }
      MAX_RECORD_SIZE = length;
      MIN_RECORD_SIZE = MAX_RECORD_SIZE - APPLICATION_DATA.length();
   }

   /**
    * Private constructor.
    */
   private SAPIDocDataRecord(String fieldName, int offset, int length) {
      this.fieldName = fieldName;
      this.offset = offset;
      this.length = length;
   }

   @Override
   public String fieldName() {
      return fieldName;
   }

   @Override
   public int length() {
      return length;
   }

   @Override
   public int offset() {
      return offset;
   }

}
