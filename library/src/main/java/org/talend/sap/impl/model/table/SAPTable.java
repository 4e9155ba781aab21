package org.talend.sap.impl.model.table;

import org.talend.sap.model.table.ISAPTable;

/**
 * Table name and description, as found by the table search or given by name.
 */
public class SAPTable implements ISAPTable {

   /** the table description */
   private String description;
   /** the table name */
   private String name;

   public SAPTable() {
      // NOOP
   }

   public SAPTable(String name) {
      this.name = name;
   }

   @Override
   public String getDescription() {
      return description;
   }

   @Override
   public String getName() {
      return name;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setName(String name) {
      this.name = name;
   }
}
