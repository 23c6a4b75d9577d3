/*
 * Holds the tree of hierarchy items for a hierarchy-typed item definition and finds items in it.
 * Top-level items are added one by one. The first lookup by id, or the first request for all
 * items, walks the tree depth-first and builds an id map and a flat list together. Both are then
 * reused and never rebuilt, so every item should be added before that first call. Lookups by name
 * path walk the tree level by level instead and use no cache.
 */
package com.zenvolor.dmn.itemdefinitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;

/**
 * The Definition of a {DmnItemDefinition} of Type {LiteralDataType.HIERARCHY}.
 */
public class DmnHierarchyItemDefinition {

  /**
   * Built lazily together with allHierarchyItems. When ids repeat, the item visited last in the
   * depth-first walk wins.
   */
  private Map<String, DmnHierarchyItem>   hierarchyItemsDirectAccessMap;
  private List<DmnHierarchyItem>         topLevelHierarchyItems = new ArrayList<DmnHierarchyItem>();
  /**
   * Flat list in pre-order, where each item comes before its children, e.g. A, A1, A2, B.
   */
  private List<DmnHierarchyItem>         allHierarchyItems;

  /**
   * @param path the path as a list of ids
   * @return the hierarchy item for a given path
   */
  public DmnHierarchyItem getHierarchyItem(List<String> path) {
    // Only the last id of the path is used, so the parent ids are not checked. A null or empty
    // path looks up the empty-string id.
    return getHierarchyItem(lastElement(path));
  }

  public List<DmnHierarchyItem> getTopLevelHierarchyItems() {
    return topLevelHierarchyItems;
  }

  public DmnHierarchyItem getHierarchyItem(String itemId) {
    if (hierarchyItemsDirectAccessMap == null) {
      initializeConvenienceCollections();
    }
    return hierarchyItemsDirectAccessMap.get(itemId);
  }

  public DmnHierarchyItem getHierarchyItemByUniqueNamePath(String path) {
    // Splits on underscores, so "Region_North" becomes ["Region", "North"]. A name that itself
    // contains an underscore cannot be reached this way.
    List<String> uniqueNames = Arrays.asList(path.split("_"));
    return getHierarchyItemByUniqueNamePath(uniqueNames);
  }

  public DmnHierarchyItem getHierarchyItemByUniqueNamePath(List<String> pathNames) {
    List<DmnHierarchyItem> items = topLevelHierarchyItems;
    DmnHierarchyItem foundItem = null;
    
    // A name with no match at the current level ends the search, and null is returned.
    for(String uniqueName : pathNames) {
      foundItem = null;
      for(DmnHierarchyItem currentItem : items) {
        // Names match case-insensitively and the first matching sibling is taken, so a later
        // sibling with an equal name is never reached.
        if(uniqueName.equalsIgnoreCase(currentItem.getName())) {
          items = currentItem.getChildren();
          foundItem = currentItem;
          break;
        }
      }
      if (foundItem == null) {
        return null;
      }
    }
    
    // An empty name list skips the loop and returns null.
    return foundItem;
  }

  public List<DmnHierarchyItem> getAllLevelHierarchyItems() {
    if (allHierarchyItems == null) {
      initializeConvenienceCollections();
    }
    return allHierarchyItems;
  }

  public void addTopLevelHierarchyItem(DmnHierarchyItem item) {
    topLevelHierarchyItems.add(item);
  }

  public Set<DmnHierarchyItem> collectLeaveItems() {
    // A set, so the order of the walk is not kept.
    Set<DmnHierarchyItem> result = new HashSet<>();
    for (DmnHierarchyItem item : getAllLevelHierarchyItems()) {
      if (!item.hasChildren()) {
        result.add(item);
      }
    }
    return result;
  }

  private void initializeConvenienceCollections() {
    hierarchyItemsDirectAccessMap = new HashMap<String, DmnHierarchyItem>();
    allHierarchyItems = new ArrayList<DmnHierarchyItem>();
    addChildrensToRelevantCollections(topLevelHierarchyItems);
  }

  private String lastElement(List<String> path) {
    if (path == null || path.isEmpty()) {
      return "";
    }
    return path.get(path.size() - 1);
  }

  /**
   * Recurses into the children before moving to the next sibling, which gives pre-order. A null
   * child list is treated as empty.
   */
  private void addChildrensToRelevantCollections(List<DmnHierarchyItem> list) {
    for (DmnHierarchyItem item : ListUtils.emptyIfNull(list)) {
      allHierarchyItems.add(item);
      hierarchyItemsDirectAccessMap.put(item.getId(), item);
      addChildrensToRelevantCollections(item.getChildren());
    }
  }
}
