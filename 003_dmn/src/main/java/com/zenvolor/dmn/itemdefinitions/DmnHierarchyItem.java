/*
 * A node in a tree of enumeration values. Each node links to its parent and children, and can give
 * the ids or names from the root down to itself. Jackson serializes the children and rebuilds the
 * parent links when reading, so the back reference causes no cycle.
 */
package com.zenvolor.dmn.itemdefinitions;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DmnHierarchyItem extends DmnEnumItem {
  
  /**
   * Skipped when writing JSON. On reading, Jackson fills it in from the enclosing children list.
   */
  @JsonBackReference
  private DmnHierarchyItem parent;
  
  @JsonManagedReference
  private List<DmnHierarchyItem> children = new LinkedList<DmnHierarchyItem>();

  private static final String HIERARCHY_SEPARATOR = "_";
  
  public DmnHierarchyItem() {
  }
  
  public DmnHierarchyItem(String id, String name) {
    super(id, name);
  }
  
  public DmnHierarchyItem getParent() {
    return parent;
  }
  
  public List<DmnHierarchyItem> getChildren() {
    return children;
  }
  
  public boolean hasChildren() {
    return getChildren() != null && !getChildren().isEmpty();
  }
  
  public void addChild(DmnHierarchyItem dmnHierarchyItem) {
    // Setting the parent here keeps both directions consistent. Adding straight to getChildren()
    // would leave parent unset.
    children.add(dmnHierarchyItem);
    dmnHierarchyItem.parent = this;
  }
  
  @JsonProperty("nodeid")
  private void setNodeid(String nodeid) {
    setId(nodeid);
  }
  
  /**
   * Walks up from this node, collecting ids, and then reverses the list so the root comes first.
   * For root a > b > c, called on c, the result is [a, b, c].
   */
  public List<String> getIdPath() {
    List<String> result = new ArrayList<String>();
    collectParentIds(this, result);
    Collections.reverse(result);
    return result;
  }
  
  private void collectParentIds(DmnHierarchyItem item, List<String> idPath) {
    if(item == null) {
      return;
    }
    idPath.add(item.getId());
    collectParentIds(item.getParent(), idPath);
  }
  
  public List<String> getNamePath() {
    List<String> result = new ArrayList<String>();
    collectParentNames(this, result);
    Collections.reverse(result);
    return result;
  }
  
  private void collectParentNames(DmnHierarchyItem item, List<String> namePath) {
    if(item == null) {
      return;
    }
    namePath.add(item.getName());
    collectParentNames(item.getParent(), namePath);
  }
  
  public String getNamePathString() {
    // With the names from the path example, this gives "a_b_c".
    return StringUtils.join(getNamePath(), HIERARCHY_SEPARATOR);
  }
  
}
