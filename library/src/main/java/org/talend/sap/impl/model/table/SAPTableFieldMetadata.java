/*
 * Extends a table field with dictionary details: internal type, key flag, length, output length,
 * scale, check table, and referenced table and field. The copy constructor takes every property
 * from another metadata object through its getters, so the copy can be changed without touching
 * the source. The two derived flags read the stored table names: a check table marks a foreign key
 * and a referenced table marks a reference.
 */
package org.talend.sap.impl.model.table;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.table.ISAPTableFieldMetadata;

public class SAPTableFieldMetadata extends SAPTableField implements ISAPTableFieldMetadata {

   private String checkTableName;
   private SAPInternalType internalType;
   private boolean key;
   /**
    * Length, output length and scale are Integer and may be null, which the getters return
    * unchanged.
    */
   private Integer length;
   private Integer outputLength;
   private String referencedFieldName;
   private String referencedTableName;
   private Integer scale;

   public SAPTableFieldMetadata() {
      // NOOP
   }

   /**
    * Copies property by property through the setters; a property added to this class must also be
    * copied here, or copies will lack it.
    */
   public SAPTableFieldMetadata(ISAPTableFieldMetadata field) {
      setBusinessDescription(field.getBusinessDescription());
      setBusinessName(field.getBusinessName());
      setCheckTableName(field.getCheckTableName());
      setInternalType(field.getInternalType());
      setKey(field.isKey());
      setLength(field.getLength());
      setName(field.getName());
      setOutputLength(field.getOutputLength());
      setReferencedFieldName(field.getReferencedFieldName());
      setReferencedTableName(field.getReferencedTableName());
      setScale(field.getScale());
      setType(field.getType());
   }

   @Override
   public String getCheckTableName() {
      return checkTableName;
   }

   @Override
   public SAPInternalType getInternalType() {
      return internalType;
   }

   @Override
   public Integer getLength() {
      return length;
   }

   @Override
   public Integer getOutputLength() {
      return outputLength;
   }

   @Override
   public String getReferencedFieldName() {
      return referencedFieldName;
   }

   @Override
   public String getReferencedTableName() {
      return referencedTableName;
   }

   @Override
   public Integer getScale() {
      return scale;
   }

   public boolean isForeignKey() {
      // True whenever a check table name is set, even an empty one.
      return checkTableName != null;
   }

   @Override
   public boolean isKey() {
      return key;
   }

   public boolean isReference() {
      // Same rule as isForeignKey, applied to the referenced table name.
      return referencedTableName != null;
   }

   public void setCheckTableName(String checkTableName) {
      this.checkTableName = checkTableName;
   }

   public void setInternalType(SAPInternalType internalType) {
      this.internalType = internalType;
   }

   public void setKey(boolean key) {
      this.key = key;
   }

   public void setLength(Integer length) {
      this.length = length;
   }

   public void setOutputLength(Integer outputLength) {
      this.outputLength = outputLength;
   }

   public void setReferencedFieldName(String referencedFieldName) {
      this.referencedFieldName = referencedFieldName;
   }

   public void setReferencedTableName(String referencedTableName) {
      this.referencedTableName = referencedTableName;
   }

   public void setScale(Integer scale) {
      this.scale = scale;
   }
}
