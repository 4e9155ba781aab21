package org.talend.sap.impl.idoc.record;

/**
 * The IDoc control fields are internal constants, thus no mutator functions are necessary.
 */
public interface SAPIDocRecordField {

   /**
    * The name of the field.
    */
   String fieldName();

   /**
    * The length of the field.
    */
   int length();

   /**
    * The offset in the record line.
    */
   int offset();

}
