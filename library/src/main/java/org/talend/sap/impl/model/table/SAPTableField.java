/*
 * Holds a table field's technical name, SAP type, business name and business description, set
 * through plain setters and read back through getters. Fields order by technical name alone, so
 * sorting a list of them gives alphabetical name order.
 */
package org.talend.sap.impl.model.table;

import org.talend.sap.model.SAPType;
import org.talend.sap.model.table.ISAPTableField;

public class SAPTableField implements ISAPTableField {

   private String businessDescription;
   private String businessName;
   private String name;
   private SAPType type;

   @Override
   public int compareTo(ISAPTableField o) {
      // Only the name is compared, so two fields with the same name and different types compare as
      // equal.
      return name.compareTo(o.getName());
   }

   public String getBusinessDescription() {
      return businessDescription;
   }

   public String getBusinessName() {
      return businessName;
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public SAPType getType() {
      return type;
   }

   public void setBusinessDescription(String businessDescription) {
      this.businessDescription = businessDescription;
   }

   public void setBusinessName(String businessName) {
      this.businessName = businessName;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setType(SAPType type) {
      this.type = type;
   }
}
