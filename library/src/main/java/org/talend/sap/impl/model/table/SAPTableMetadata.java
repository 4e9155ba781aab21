/*
 * Describes a table by name, description, table type and the metadata of its fields, filled
 * through setters and read back through getters. setFields stores the given list itself, so later
 * changes to that list show through getFields.
 */
package org.talend.sap.impl.model.table;

import java.util.List;

import org.talend.sap.model.SAPTableType;
import org.talend.sap.model.table.ISAPTableFieldMetadata;
import org.talend.sap.model.table.ISAPTableMetadata;

public class SAPTableMetadata implements ISAPTableMetadata {

   private String description;
   private List<ISAPTableFieldMetadata> fields;
   private String name;
   private SAPTableType type;

   public String getDescription() {
      return description;
   }

   @Override
   public List<ISAPTableFieldMetadata> getFields() {
      return fields;
   }

   public String getName() {
      return name;
   }

   public SAPTableType getType() {
      return type;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setFields(List<ISAPTableFieldMetadata> fields) {
      this.fields = fields;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setType(SAPTableType type) {
      this.type = type;
   }
}
