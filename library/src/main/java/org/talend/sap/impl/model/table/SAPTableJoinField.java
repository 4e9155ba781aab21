package org.talend.sap.impl.model.table;

import org.talend.sap.model.SAPInternalType;
import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableJoinField;

/**
 * One column of a join or batch: source table and field, alias, slice of the data line and type.
 * Plain fields, so that it also serves as element of the stream DTOs.
 */
public class SAPTableJoinField implements ISAPTableJoinField {

   /** the alias naming the output column */
   private String alias;
   /** the field name in the source table */
   private String fieldName;
   /** the internal SAP type, may be null */
   private SAPInternalType internalType;
   /** the number of characters of the field in a data line */
   private int length;
   /** the position of the field in a data line */
   private int offset;
   /** whether SAP replaces control characters in string values */
   private boolean replaceControlCharacter;
   /** the number of decimal places, may be null */
   private Integer scale;
   /** the source table name */
   private String tableName;
   /** the data type */
   private SAPType type;

   @Override
   public String getAlias() {
      return alias;
   }

   @Override
   public String getFieldName() {
      return fieldName;
   }

   @Override
   public SAPInternalType getInternalType() {
      return internalType;
   }

   @Override
   public int getLength() {
      return length;
   }

   @Override
   public int getOffset() {
      return offset;
   }

   @Override
   public Integer getScale() {
      return scale;
   }

   @Override
   public String getTableName() {
      return tableName;
   }

   @Override
   public SAPType getType() {
      return type;
   }

   @Override
   public boolean isReplaceControlCharacter() {
      return replaceControlCharacter;
   }

   public void setAlias(String alias) {
      this.alias = alias;
   }

   public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
   }

   public void setInternalType(SAPInternalType internalType) {
      this.internalType = internalType;
   }

   public void setLength(int length) {
      this.length = length;
   }

   public void setOffset(int offset) {
      this.offset = offset;
   }

   public void setReplaceControlCharacter(boolean replaceControlCharacter) {
      this.replaceControlCharacter = replaceControlCharacter;
   }

   public void setScale(Integer scale) {
      this.scale = scale;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   public void setType(SAPType type) {
      this.type = type;
   }
}
