/*
 * Holds the values of an enumeration type. The map gives lookup by id, and the list keeps
 * insertion order and allows matching by name.
 */
package com.zenvolor.dmn.itemdefinitions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DmnEnumItemDefinition {
  
  private Map<String,DmnEnumItem> enumItemsDirectAccessMap = new HashMap<String, DmnEnumItem>();
  private List<DmnEnumItem> allEnumItems = new ArrayList<DmnEnumItem>();

  /**
   * If two items share an id, the later one is returned, because put replaces the earlier entry.
   * Both items stay in the list.
   */
  public DmnEnumItem getEnumItem(String id) {
    return enumItemsDirectAccessMap.get(id);
  }
  
  public DmnEnumItem getEnumItemByName(String name) {
    // Null or empty names return null without scanning the list.
    if(name == null || "".equals(name)) {
      return null;
    }
    for(DmnEnumItem item : allEnumItems) {
      // Names match case-insensitively, and the first item in insertion order wins.
      if(name.equalsIgnoreCase(item.getName())) {
        return item;
      }
    }
    return null;
  }
  
  public List<DmnEnumItem> getEnumItems() {
    return allEnumItems;
  }
  
  public void addEnumItem(String id, String name) {
    addEnumItem(new DmnEnumItem(id,name));
  }

  public void addEnumItem(DmnEnumItem dmnEnumItem) {
    enumItemsDirectAccessMap.put(dmnEnumItem.getId(),dmnEnumItem);
    allEnumItems.add(dmnEnumItem);
  }
}
