package org.talend.sap.impl.idoc.record;

/**
 * All IDoc metadata is stored in each control record line.
 */
public enum SAPIDocControlRecord implements SAPIDocRecordField {

   /** Table structure */
   TABLE_STRUCTURE("TABNAM", 0, 10),

   /** Client */
   CLIENT("MANDT", 10, 3),

   /** IDoc number */
   DOCUMENT_NUMBER("DOCNUM", 13, 16),

   /** Document release */
   DOCUMENT_RELEASE("DOCREL", 29, 4),

   /** Status of IDoc */
   STATUS("STATUS", 33, 2),

   /** Direction */
   DIRECTION("DIRECT", 35, 1),

   /** Output mode */
   OUTPUT_MODE("OUTMOD", 36, 1),

   /** Express */
   EXPRESS("EXPRSS", 37, 1),

   /** Test flag */
   TEST_FLAG("TEST", 38, 1),

   /** IDoc type */
   TYPE("IDOCTYP", 39, 30),

   /** CIM type (Customer Information Management: IDoc extension) */
   EXTENSION("CIMTYP", 69, 30),

   /** Message type */
   MESSAGE_TYPE("MESTYP", 99, 30),

   /** Message code */
   MESSAGE_CODE("MESCOD", 129, 3),

   /** Message function */
   MESSAGE_FUNCTION("MESFCT", 132, 3),

   /** Standard flag */
   STANDARD_FLAG("STD", 135, 1),

   /** Standard version */
   STANDARD_VERSION("STDVRS", 136, 6),

   /** Standard message type */
   STANDARD_MESSAGE_TYPE("STDMES", 142, 6),

   /** Sender port */
   SENDER_PORT("SNDPOR", 148, 10),

   /** Sender type */
   SENDER_PARTNER_TYPE("SNDPRT", 158, 2),

   /** Sender function */
   SENDER_PARTNER_FUNCTION("SNDPFC", 160, 2),

   /** Sender partner number */
   SENDER_PARTNER_NUMBER("SNDPRN", 162, 10),

   /** Sender address */
   SENDER_ADDRESS("SNDSAD", 172, 21),

   /** Sender logical address */
   SENDER_ADDRESS_LOGICAL("SNDLAD", 193, 70),

   /** Receiver port */
   RECEIVER_PORT("RCVPOR", 263, 10),

   /** Receiver type */
   RECEIVER_PARTNER_TYPE("RCVPRT", 273, 2),

   /** Receiver function */
   RECEIVER_PARTNER_FUNCTION("RCVPFC", 275, 2),

   /** Receiver partner number */
   RECEIVER_PARTNER_NUMBER("RCVPRN", 277, 10),

   /** Receiver address */
   RECEIVER_ADDRESS("RCVSAD", 287, 21),

   /** Receiver logical address */
   RECEIVER_ADDRESS_LOGICAL("RCVLAD", 308, 70),

   /** DATS (Creation date) */
   CREATION_DATE("CREDAT", 378, 8),

   /** TIMS (Creation time) */
   CREATION_TIME("CRETIM", 386, 6),

   /** External transmission file name */
   EDI_INTERCHANGE("REFINT", 392, 14),

   /** External batch file name */
   EDI_MESSAGE_GROUP("REFGRP", 406, 14),

   /** External transfer file name */
   EDI_MESSAGE("REFMES", 420, 14),

   /** Archive key */
   ARCHIVE_KEY("ARCKEY", 434, 70),

   /** Serialization field */
   SERIAL("SERIAL", 504, 20);

   /**
    * The fixed record length has only known and fixed left aligned fields, thus an offset shift calculation is unnecessary.
    */
   public static final int FIXED_RECORD_SIZE;

   /**
    * Offsets are contiguous: each field starts where the previous one ends, e.g. CLIENT at 10 = 0
    * + 10, and SERIAL ends at 504 + 20 = 524.
    */
   private final String fieldName;

   private final int offset;

   private final int length;

   /**
    * Static initializer of the FIXED_RECORD_SIZE.
    */
   static {
      // Enum constants are created before this block runs, so values() is complete here. With
      // contiguous fields the sum equals the end of the last field, 524.
      int length = 0;
      for (SAPIDocControlRecord recordField : SAPIDocControlRecord.values()) {
         length += recordField.length();
      }
      FIXED_RECORD_SIZE = length;
   }

   /**
    * Private constructor.
    */
   private SAPIDocControlRecord(String fieldName, int offset, int length) {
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
