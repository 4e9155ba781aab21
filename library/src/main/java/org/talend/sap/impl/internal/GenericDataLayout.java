/*
 * Describes a record layout as an ordered list of fields plus three name-keyed maps: one for field
 * objects, one for lengths, one for offsets. Callers fill it through putField, putLength and
 * putOffset and then read it by name or iterate the fields in insertion order. The three maps are
 * filled independently, so a name is only complete once all three puts were made for it.
 */
package org.talend.sap.impl.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.talend.sap.internal.IGenericDataLayout;

public class GenericDataLayout<T> implements IGenericDataLayout<T> {

   private final List<T> fieldList = new LinkedList<T>();

   private final Map<String, T> fieldIndex;

   private final Map<String, Integer> lengthIndex;

   private final Map<String, Integer> offsetIndex;

   /**
    * Constructs the maps with the field count as initial capacity and a load factor of 1.
    */
   public GenericDataLayout(int fieldCount) {
      // With a load factor of 1, the maps hold fieldCount entries without rehashing.
      this.fieldIndex = new HashMap<String, T>(fieldCount, 1f);
      this.lengthIndex = new HashMap<String, Integer>(fieldCount, 1f);
      this.offsetIndex = new HashMap<String, Integer>(fieldCount, 1f);
   }

   @Override
   public T get(String fieldName) {
      return fieldIndex.get(fieldName);
   }

   @Override
   public int getFieldCount() {
      return fieldList.size();
   }

   @Override
   public int getFieldLength(String fieldName) {
      // Unboxing the Integer throws NullPointerException when no length was put for the name.
      return lengthIndex.get(fieldName);
   }

   @Override
   public int getFieldOffset(String fieldName) {
      return offsetIndex.get(fieldName);
   }

   @Override
   public Iterator<T> iterator() {
      return fieldList.iterator();
   }

   public void putField(String fieldName, T field) {
      // A duplicate name is added to the list again but replaces the map entry, so getFieldCount
      // and iteration then count it twice.
      fieldList.add(field);
      fieldIndex.put(fieldName, field);
   }

   public void putLength(String fieldName, int length) {
      lengthIndex.put(fieldName, length);
   }

   public void putOffset(String fieldName, int offset) {
      offsetIndex.put(fieldName, offset);
   }

}
