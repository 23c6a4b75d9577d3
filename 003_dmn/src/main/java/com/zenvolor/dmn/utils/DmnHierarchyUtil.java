package com.zenvolor.dmn.utils;

import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Set operations on the items of a hierarchy (a tree of enumeration items), used to reduce table
 * entries to the leaves they cover.
 */
public class DmnHierarchyUtil {

  /**
   * Maps the id of every given item to the leaves below it; a leaf maps to itself.
   */
  public static Map<String, Set<DmnHierarchyItem>> getLeavesLookup(Set<DmnHierarchyItem> items) {
    Map<String, Set<DmnHierarchyItem>> result = new HashMap<>();
    for (DmnHierarchyItem item : items) {
      Set<DmnHierarchyItem> leaves = new HashSet<>();
      collectLeaves(item, leaves);
      result.put(item.getId(), leaves);
    }
    return result;
  }

  /**
   * Returns the used items plus every item of allItems that lies below one of them.
   */
  public static Set<DmnHierarchyItem> fillUpWithMissingChildren(Set<DmnHierarchyItem> usedItems, Set<DmnHierarchyItem> allItems) {
    Set<DmnHierarchyItem> result = new HashSet<>(usedItems);
    for (DmnHierarchyItem item : allItems) {
      for (DmnHierarchyItem parent = item.getParent(); parent != null; parent = parent.getParent()) {
        if (usedItems.contains(parent)) {
          result.add(item);
          break;
        }
      }
    }
    return result;
  }

  /**
   * Returns the used items plus every item of allItems that lies above one of them, so a parent
   * counts as used as soon as part of it is covered.
   */
  public static Set<DmnHierarchyItem> fillUpWithMissingParents(Set<DmnHierarchyItem> usedItems, Set<DmnHierarchyItem> allItems) {
    Set<DmnHierarchyItem> result = new HashSet<>(usedItems);
    for (DmnHierarchyItem item : usedItems) {
      for (DmnHierarchyItem parent = item.getParent(); parent != null; parent = parent.getParent()) {
        if (allItems.contains(parent)) {
          result.add(parent);
        }
      }
    }
    return result;
  }

  private static void collectLeaves(DmnHierarchyItem item, Set<DmnHierarchyItem> leaves) {
    if (!item.hasChildren()) {
      leaves.add(item);
      return;
    }
    for (DmnHierarchyItem child : item.getChildren()) {
      collectLeaves(child, leaves);
    }
  }
}
