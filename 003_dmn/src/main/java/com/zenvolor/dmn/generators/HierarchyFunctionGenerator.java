/*
 * Turns a hierarchical enumeration input column of a decision table into enum-item test functions
 * for the given rows. generateFunctions runs a fixed sequence over shared instance fields. First
 * the row entries are expanded to leaf items and combined pairwise into used sets. Those sets are
 * then split into disjoint groups, and the items no row uses are worked out. Last, one equality or
 * membership test is built per non-empty group, plus at most one catch-all test. Each step reads
 * fields filled by earlier steps, so the order in generateFunctions must be kept, and every call
 * starts over.
 */
package com.zenvolor.dmn.generators;

import com.google.common.collect.Sets;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.enumeration.EnumItemElementOf;
import com.zenvolor.dmn.functions.enumeration.EnumItemEquals;
import com.zenvolor.dmn.functions.enumeration.EnumItemNotElementOf;
import com.zenvolor.dmn.functions.enumeration.EnumItemNotEquals;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItem;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItemDefinition;
import com.zenvolor.dmn.utils.DmnHierarchyUtil;
import com.zenvolor.dmn.utils.factories.HierarchyItemCollector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HierarchyFunctionGenerator extends FunctionGenerator<DmnEnumItem> {

  /**
   * Maps an item id to that item's leaf items, built from every item of the hierarchy.
   */
  private Map<String, Set<DmnHierarchyItem>> hierarchyLeavesLookup;
  private Set<DmnHierarchyItem> allEnumItems;
  private DmnHierarchyItemDefinition enumItemDef;
  protected DmnInputClause inputClause;
  protected List<Integer> rows;
  private List<Function<DmnEnumItem>> functions;
  /**
   * Built up as nested union views over the disjoint groups rather than as a copied set.
   */
  private Set<DmnHierarchyItem> unionOfAllUsedEnumItems;
  protected Set<DmnHierarchyItem> unusedEnumItems;
  /**
   * Leaf sets taken from the rows, with no empty set and no duplicate, which may still overlap
   * each other.
   */
  protected List<Set<DmnHierarchyItem>> allUsedEnumSets;
  protected List<Set<DmnHierarchyItem>> disjointUsedEnumSets;

  @Override
  protected List<Function<DmnEnumItem>> generateFunctions(DmnInputClause inputClause, List<Integer> rows) {
    // Must run first, because every later step reads the fields it resets, including the leaf
    // lookup.
    initializeFields(inputClause, rows);
    
    collectUsedEnumItems();
    
    splitEnumItems();
    
    collectUnusedEnumItems();

    createFunctions();

    return this.functions;
  }
  
  private void createFunctions() {
    addFunctionsForUsedEnumItems();
    addElseFunction();
  }
  
  private void addFunctionsForUsedEnumItems() {
    for (Set<DmnHierarchyItem> items : disjointUsedEnumSets) {

      // Sorting uses the items' natural order, so they must be comparable; a group of size zero
      // adds no function.
      DmnEnumItem[] itemsArray = items.toArray(new DmnEnumItem[0]);
      Arrays.sort(itemsArray);
      if (items.size() == 1) {
        EnumItemEquals enumItemEquals = new EnumItemEquals(itemsArray);
        enumItemEquals.setClause(this.inputClause);
        functions.add(enumItemEquals);
      } else if (items.size() > 1) {
        EnumItemElementOf enumItemElementOf = new EnumItemElementOf(itemsArray);
        enumItemElementOf.setClause(this.inputClause);
        functions.add(enumItemElementOf);
      }
    }
  }
  
  private void addElseFunction() {
    // Picks the shorter way to say "everything else": with 3 used leaves and 1 unused item it adds
    // Equals on the unused one, while with 2 used and 5 unused it adds NotElementOf on the 2 used;
    // with both empty nothing is added.
    if (this.unusedEnumItems.size() < this.unionOfAllUsedEnumItems.size()) {
      addElseFunctionWithUnusedItems();
    } else {
      addElseFunctionWithUsedItems();
    }
  }
  
  private void addElseFunctionWithUsedItems() {
    DmnEnumItem[] itemsArray = this.unionOfAllUsedEnumItems.toArray(new DmnEnumItem[0]);
    Arrays.sort(itemsArray);
    if (this.unionOfAllUsedEnumItems.size() == 1) {
      EnumItemNotEquals enumItemNotEquals = new EnumItemNotEquals(itemsArray);
      enumItemNotEquals.setClause(this.inputClause);
      functions.add(enumItemNotEquals);
    } else if (this.unionOfAllUsedEnumItems.size() > 1) {
      EnumItemNotElementOf enumItemNotElementOf = new EnumItemNotElementOf(itemsArray);
      enumItemNotElementOf.setClause(this.inputClause);
      functions.add(enumItemNotElementOf);
    }
  }
  
  /**
   * Like every other function built here, these two are given the input clause.
   */
  private void addElseFunctionWithUnusedItems() {
    // Positive test listing only the items no row covers.
    DmnEnumItem[] itemsArray = this.unusedEnumItems.toArray(new DmnEnumItem[0]);
    Arrays.sort(itemsArray);
    if (this.unusedEnumItems.size() == 1) {
      EnumItemEquals enumItemEquals = new EnumItemEquals(itemsArray);
      enumItemEquals.setClause(this.inputClause);
      functions.add(enumItemEquals);
    } else if (this.unusedEnumItems.size() > 1) {
      EnumItemElementOf enumItemElementOf = new EnumItemElementOf(itemsArray);
      enumItemElementOf.setClause(this.inputClause);
      functions.add(enumItemElementOf);
    }
  }
  
  private void collectUnusedEnumItems() {
    calculateUnionOfAllSetsWithUsedEnumItems(disjointUsedEnumSets);
    calculateUnusedEnumItems();
  }
  
  private void calculateUnionOfAllSetsWithUsedEnumItems(List<Set<DmnHierarchyItem>> sets) {
    // Each pass wraps the previous view in a new union view; with no groups the union stays the
    // empty HashSet.
    for (Set<DmnHierarchyItem> enumSet : sets) {
      unionOfAllUsedEnumItems = Sets.union(unionOfAllUsedEnumItems, enumSet);
    }
  }
  
  private void initializeFields(DmnInputClause clause, List<Integer> theRows) {
    this.inputClause = clause;
    this.rows = theRows;
    this.functions = new LinkedList<>();
    this.unionOfAllUsedEnumItems = new HashSet<>();
    this.unusedEnumItems = new HashSet<>();
    this.allUsedEnumSets = new LinkedList<>();
    this.disjointUsedEnumSets = new LinkedList<>();
    this.enumItemDef = inputClause.getItemDefinition().asHierarchyDefinition();
    this.allEnumItems = Sets.newHashSet(this.enumItemDef.getAllLevelHierarchyItems());
    this.hierarchyLeavesLookup = DmnHierarchyUtil.getLeavesLookup(this.allEnumItems);
  }
  
  private void collectUsedEnumItems() {
    // A single row has nothing to pair with, so its items are expanded to leaves and used as the
    // only set.
    if (rows.size() == 1) {
      addOnlyRowToDisjointUsedEnumItems();
    } else {
      addDisjointSubsets();
    }
  }
  
  private void addDisjointSubsets() {
    // Each row is paired with every later row, so 4 rows give 6 pairs; no rows add nothing.
    for (int i = 0; i < rows.size(); i++) {
      int currentIndex = rows.get(i);
      DmnExpression inputEntryExpr = (DmnExpression)inputClause.getEntries().get(currentIndex);
      Set<DmnHierarchyItem> currentItems = collectEnumItems(inputEntryExpr);
      addSubSets(i, currentItems);
    }
  }

  private Set<DmnHierarchyItem> collectEnumItems(DmnExpression expr) {
    // An "any" entry contributes no items, so pairing with it leaves only the other row's leaves
    // as a difference set.
    if (expr.isAny()) {
      return new HashSet<DmnHierarchyItem>();
    }
    return HierarchyItemCollector.gatherItems(expr);
  }

  private void addSubSets(int i, Set<DmnHierarchyItem> currentItems) {
    for (int j = i + 1; j < rows.size(); j++) {
      int nextIndex = rows.get(j);
      DmnExpression inputEntryExpr = (DmnExpression)inputClause.getEntries().get(nextIndex);
      Set<DmnHierarchyItem> nextItems = collectEnumItems(inputEntryExpr);
      addDisjointEnumItems(currentItems, nextItems);
    }
  }
  
  private void splitEnumItems() {
    // Groups collected so far; each used set is split against all of them in turn.
    List<Set<DmnHierarchyItem>> result = new LinkedList<>();
    for (Set<DmnHierarchyItem> allUsedEnumSet : this.allUsedEnumSets) {
      Set<DmnHierarchyItem> enumItemSet = Sets.newHashSet(allUsedEnumSet);
      splitValues(result, enumItemSet);
    }
    setDisjointUsedEnumSets(result);
  }

  private void splitValues(List<Set<DmnHierarchyItem>> result, Set<DmnHierarchyItem> enumItemSet) {
    Map<Integer, Set<DmnHierarchyItem>> replacements = new HashMap<>();
    // E.g. groups [{a,b}] and set {b,c}: {a,b} is cut to {a} while {b,c} is kept whole, giving
    // [{a},{b,c}].
    for (int j = 0; j < result.size(); j++) { 
      Set<DmnHierarchyItem> resultEnumSet = result.get(j);
      enumItemSet = splitResultEnumSetByCurrentEnumSet(enumItemSet, resultEnumSet, replacements, j);
    }
    // Replacements are applied only after the loop, so every comparison sees the groups as they
    // were before this set arrived.
    for (Map.Entry<Integer, Set<DmnHierarchyItem>> entry : replacements.entrySet()) {
      result.set(entry.getKey(), entry.getValue());
    }
    // The remainder is appended even when empty, as when the set equals an existing group; empty
    // groups later produce no function.
    result.add(enumItemSet);
  }

  private Set<DmnHierarchyItem> splitResultEnumSetByCurrentEnumSet(Set<DmnHierarchyItem> currentEnumSet, 
      Set<DmnHierarchyItem> resultEnumSet, 
      Map<Integer, Set<DmnHierarchyItem>> replacements, 
      int currentIndex) {
    // Partial overlap shrinks the existing group and keeps the set whole; if the group lies fully
    // inside the set or is disjoint from it, the group's items are taken out of the set instead,
    // e.g. group {a} and set {a,b} leave {b}.
    Sets.SetView<DmnHierarchyItem> difference = Sets.difference(resultEnumSet, currentEnumSet);
    if (!difference.isEmpty() && difference.size() < resultEnumSet.size()) {
      replacements.put(currentIndex, difference);
    } else {
      currentEnumSet = Sets.difference(currentEnumSet, resultEnumSet);
    }
    return currentEnumSet;
  }
  
  private void calculateUnusedEnumItems() {
    // The used items go through the children and then the parents fill-up helpers before
    // subtraction; the result is a view of allEnumItems.
    Set<DmnHierarchyItem> filledupUnionOfUsed = DmnHierarchyUtil.fillUpWithMissingChildren(unionOfAllUsedEnumItems, allEnumItems);
    filledupUnionOfUsed = DmnHierarchyUtil.fillUpWithMissingParents(filledupUnionOfUsed, allEnumItems);
    this.unusedEnumItems = Sets.difference(allEnumItems, filledupUnionOfUsed);
  }
  
  private void addDisjointEnumItems(Set<DmnHierarchyItem> currentItems, Set<DmnHierarchyItem> nextItems) {
    // Both sides become leaves, so a parent in one row and its child in another overlap on that
    // child's leaves.
    currentItems = getSetOfLeaves(currentItems);
    nextItems = getSetOfLeaves(nextItems);
    // Adds the part only in the current row, the shared part and the part only in the next row;
    // {a,b} and {b,c} give {a}, {b} and {c}.
    addDisjointEnumItemsToList(Sets.difference(currentItems, nextItems));
    addDisjointEnumItemsToList(Sets.intersection(currentItems, nextItems));
    addDisjointEnumItemsToList(Sets.difference(nextItems, currentItems));
  }
  
  private void addOnlyRowToDisjointUsedEnumItems() {
    int rowIndex = rows.get(0);
    DmnExpression dmnExpression = (DmnExpression)inputClause.getEntries().get(rowIndex);
    Set<DmnHierarchyItem> parameters = HierarchyItemCollector.gatherItems(dmnExpression);
    parameters = getSetOfLeaves(parameters);
    this.allUsedEnumSets.add(parameters);
  }
  
  private Set<DmnHierarchyItem> getSetOfLeaves(Set<DmnHierarchyItem> enumItems) {
    Set<DmnHierarchyItem> leaves = new HashSet<>();
    for (DmnHierarchyItem item : enumItems) {
      // Relies on every item's id being a key of the lookup built from all hierarchy items.
      leaves.addAll(this.hierarchyLeavesLookup.get(item.getId()));
    }
    return leaves;
  }
  
  private void setDisjointUsedEnumSets(List<Set<DmnHierarchyItem>> result) {
    // With one used set or none there is nothing to split, so the list is kept as it is.
    if (allUsedEnumSets.size() > 1) {
      disjointUsedEnumSets = result;
    } else {
      disjointUsedEnumSets = allUsedEnumSets;
    }
  }
  
  private void addDisjointEnumItemsToList(Set<DmnHierarchyItem> enumItems) {
    if (enumItems.isEmpty()) {
      return;
    }
    if (this.allUsedEnumSets.isEmpty()) {
      this.allUsedEnumSets.add(enumItems);
      return;
    }
    // contains compares sets by their items, so a set equal to an earlier one is skipped.
    if (!this.allUsedEnumSets.contains(enumItems)) {
      this.allUsedEnumSets.add(enumItems);
    }
  }
  
}
