/*
 * Records one relation target as a table name and a field name, with a checked flag; all three are
 * set and read through plain accessors.
 */
package org.talend.sap.impl.model.table;

import org.talend.sap.model.table.ISAPTableRelation;

public class SAPTableRelation implements ISAPTableRelation {

   private String fieldName;
   private String tableName;
   private boolean checked;

   public String getFieldName() {
      return fieldName;
   }

   public String getTableName() {
      return tableName;
   }

   public boolean isChecked() {
      return checked;
   }

   public void setChecked(boolean checked) {
      this.checked = checked;
   }

   public void setFieldName(String fieldName) {
      this.fieldName = fieldName;
   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }
}
