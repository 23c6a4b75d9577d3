/*
 * Turns the entries of an enumeration input clause, for the given rule rows, into a list of
 * equality and membership functions over the enumeration's items. generateFunctions resets every
 * field and then runs four steps in fixed order, each reading what the previous one stored. The
 * steps are: collect the rows' item sets and the pieces of each pair, split those sets against
 * each other into groups, subtract the groups' union from the defined items, and emit one function
 * per group plus one function for the remaining items. The working state lives in instance fields,
 * so concurrent calls on one instance would overwrite each other.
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
import com.zenvolor.dmn.utils.factories.EnumItemCollector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnumerationFunctionGenerator extends FunctionGenerator<DmnEnumItem> {

  protected DmnInputClause inputClause;
  protected List<Integer> rows;
  private List<Function<DmnEnumItem>> functions;
  /**
   * Union of the split groups, built as nested Guava union views; its size is weighed against
   * unusedEnumItems to pick the form of the final function.
   */
  private Set<DmnEnumItem> unionOfAllUsedEnumItems;
  
  protected Set<DmnEnumItem> unusedEnumItems;
  /**
   * Raw item sets from the rows: with one row its whole set, with several rows the non-empty
   * pieces of every pair, each distinct set stored once.
   */
  protected List<Set<DmnEnumItem>> allUsedEnumSets;
  /**
   * Groups after splitting; each non-empty group becomes one function.
   */
  protected List<Set<DmnEnumItem>> disjointUsedEnumSets;
  
  @Override
  protected List<Function<DmnEnumItem>> generateFunctions(DmnInputClause inputClause, List<Integer> rows) {
    // Must run first: every later step reads or appends to the fields reset here, so nothing from
    // an earlier call carries over.
    initializeFields(inputClause, rows);
    
    collectUsedEnumItems();
    
    splitEnumItems();
    
    collectUnusedEnumItems();

    createFunctions();

    return functions;
  }
  
  protected void initializeFields(DmnInputClause inputClause, List<Integer> rows) {
    this.inputClause = inputClause;
    this.rows = rows;
    functions = new LinkedList<>();
    unionOfAllUsedEnumItems = new HashSet<>();
    unusedEnumItems = new HashSet<>();
    allUsedEnumSets = new LinkedList<>();
    disjointUsedEnumSets = new LinkedList<>();
  }

  private void collectUsedEnumItems() {
    // A single row has no pair to compare, so its item set goes in whole; an any entry here stores
    // an empty set, which produces no group function.
    if (rows.size() == 1) {
      addOnlyRowToDisjointUsedEnumItems();
    } else {
      addDisjointSubsets();
    }
  }

  private void splitEnumItems() {
    List<Set<DmnEnumItem>> result = new LinkedList<>();
    // Sets are folded into result one at a time, so each later set is split against the groups
    // built from all earlier ones.
    for (Set<DmnEnumItem> allUsedEnumSet : allUsedEnumSets) {
      Set<DmnEnumItem> enumItemSet = Sets.newHashSet(allUsedEnumSet);
      splitValues(result, enumItemSet);
    }
    setDisjointUsedEnumSets(result);
  }

  /**
   * Example: result [{a,b}] and new {b,c}: {a,b} minus {b,c} is {a}, non-empty and smaller, so
   * group 0 becomes {a} and {b,c} is appended, giving [{a},{b,c}]. With [{a}] and new {a,b} the
   * group lies inside the new set, so {a} is removed from it and [{a},{b}] results.
   */
  private void splitValues(List<Set<DmnEnumItem>> result, Set<DmnEnumItem> enumItemSet) {
    Map<Integer, Set<DmnEnumItem>> replacements = new HashMap<>();
    for (int j = 0; j < result.size(); j++) { 
      Set<DmnEnumItem> resultEnumSet = result.get(j);
      enumItemSet = splitResultEnumSetByCurrentEnumSet(enumItemSet, resultEnumSet, replacements, j);
    }
    // Replacements are applied only after the loop, so every comparison above sees the groups as
    // they were.
    for (Map.Entry<Integer, Set<DmnEnumItem>> entry : replacements.entrySet()) {
      result.set(entry.getKey(), entry.getValue());
    }
    // The remainder is appended even when empty; empty groups are skipped when functions are made.
    result.add(enumItemSet);
  }

  /**
   * If the existing group overlaps the new set only in part, it is scheduled to shrink to its
   * items outside the new set; if it lies fully inside the new set or apart from it, the group
   * stays and its items are removed from the new set instead.
   */
  private Set<DmnEnumItem> splitResultEnumSetByCurrentEnumSet(Set<DmnEnumItem> currentEnumSet, 
      Set<DmnEnumItem> resultEnumSet, 
      Map<Integer, Set<DmnEnumItem>> replacements, 
      int currentIndex) {
    Sets.SetView<DmnEnumItem> difference = Sets.difference(resultEnumSet, currentEnumSet);
    if (!difference.isEmpty() && difference.size() < resultEnumSet.size()) {
      replacements.put(currentIndex, difference);
    } else {
      currentEnumSet = Sets.difference(currentEnumSet, resultEnumSet);
    }
    return currentEnumSet;
  }

  /**
   * With zero or one raw set there is nothing to split against, so the raw list is used as is.
   */
  private void setDisjointUsedEnumSets(List<Set<DmnEnumItem>> result) {
    if (allUsedEnumSets.size() > 1) {
      disjointUsedEnumSets = result;
    } else {
      disjointUsedEnumSets = allUsedEnumSets;
    }
  }

  private void addDisjointSubsets() {
    for (int i = 0; i < rows.size(); i++) {
      int currentIndex = rows.get(i);
      // Row values are indices into the clause's entries, not positions in rows.
      DmnExpression inputEntryExpr = (DmnExpression)inputClause.getEntries().get(currentIndex);
      Set<DmnEnumItem> currentItems = collectEnumItems(inputEntryExpr);     
      addSubSets(i, currentItems);
    }
  }

  /**
   * An entry marked as any yields an empty set instead of being passed to EnumItemCollector.
   */
  private Set<DmnEnumItem> collectEnumItems(DmnExpression expr) {
    if (expr.isAny()) {
      return new HashSet<DmnEnumItem>();
    }
    return EnumItemCollector.gatherItems(expr);
  }

  /**
   * Each row is paired with every later row, so n rows give n(n-1)/2 comparisons, and the later
   * row's items are collected anew for each pair.
   */
  private void addSubSets(int i, Set<DmnEnumItem> currentItems) {
    for (int j = i + 1; j < rows.size(); j++) {
      int nextIndex = rows.get(j);
      DmnExpression inputEntryExpr = (DmnExpression)inputClause.getEntries().get(nextIndex);
      Set<DmnEnumItem> nextItems = collectEnumItems(inputEntryExpr);

      addDisjointEnumItems(currentItems, nextItems);
    }
  }
  
  protected void addOnlyRowToDisjointUsedEnumItems() {
    int rowIndex = rows.get(0);
    DmnExpression inputEntryExpr = (DmnExpression)inputClause.getEntries().get(rowIndex);
    Set<DmnEnumItem> enumItems = collectEnumItems(inputEntryExpr);
    allUsedEnumSets.add(enumItems);
  }
  
  /**
   * Splits a pair into items only in the first, items in both and items only in the second; {a,b}
   * and {b,c} add {a}, {b} and {c}.
   */
  protected void addDisjointEnumItems(Set<DmnEnumItem> currentItems, Set<DmnEnumItem> nextItems) {
    addDisjointEnumItemsToList(Sets.difference(currentItems, nextItems));
    addDisjointEnumItemsToList(Sets.intersection(currentItems, nextItems));
    addDisjointEnumItemsToList(Sets.difference(nextItems, currentItems));
  }

  private void addDisjointEnumItemsToList(Set<DmnEnumItem> enumItems) {
    if (enumItems.isEmpty()) {
      return;
    }
    if (allUsedEnumSets.isEmpty()) {
      allUsedEnumSets.add(enumItems);
      return;
    }
    // List.contains compares by set equality, so a piece with the same items as an earlier one is
    // stored only once.
    if (!allUsedEnumSets.contains(enumItems)) {
      allUsedEnumSets.add(enumItems);
    }
  }
  
  private void collectUnusedEnumItems() {
    calculateUnionOfAllSetsWithUsedEnumItems(disjointUsedEnumSets);
    calculateUnusedEnumItems();
  }

  protected void calculateUnusedEnumItems() {
    // The result is a Guava view over the copied definition set and the union of groups.
    unusedEnumItems = Sets.difference(definedEnumerationItems(inputClause), unionOfAllUsedEnumItems);
  }
  
  private Set<DmnEnumItem> definedEnumerationItems(DmnInputClause inputClause) {
    return new HashSet<DmnEnumItem>(inputClause.getItemDefinition().asEnumItemDefinition().getEnumItems());
  }
  
  private void calculateUnionOfAllSetsWithUsedEnumItems(List<Set<DmnEnumItem>> sets) {
    for (Set<DmnEnumItem> enumSet : sets) {
      unionOfAllUsedEnumItems = Sets.union(unionOfAllUsedEnumItems, enumSet);
    }
  }

  private void createFunctions() {
    addFunctionsForUsedEnumItems();
    addElseFunction();
  }

  private void addFunctionsForUsedEnumItems() {
    for (Set<DmnEnumItem> items : disjointUsedEnumSets) {
      
      DmnEnumItem[] itemsArray = items.toArray(new DmnEnumItem[0]);
      // Sorting puts the items in natural order, so a group gives the same arguments whatever its
      // hash-set iteration order; DmnEnumItem has to be Comparable for this.
      Arrays.sort(itemsArray);
      // Empty groups, such as remainders emptied by splitting, produce no function.
      if (items.size() == 1) {
        EnumItemEquals enumItemEquals = new EnumItemEquals(itemsArray);
        enumItemEquals.setClause(inputClause);
        functions.add(enumItemEquals);
      } else if (items.size() > 1) {
        EnumItemElementOf enumItemElementOf = new EnumItemElementOf(itemsArray);
        enumItemElementOf.setClause(inputClause);
        functions.add(enumItemElementOf);
      }
    }
  }

  /**
   * The final function covers the items outside every group and uses whichever list is shorter.
   * Defined {a,b,c,d} with used {a,b,c} leaves unused {d}; 1 < 3, so EnumItemEquals(d). Used {a}
   * with unused {b,c,d} gives 3 < 1 false, so EnumItemNotEquals(a). When both lists are empty, or
   * no item is unused, nothing is added.
   */
  protected void addElseFunction() {
    if (unusedEnumItems.size() < unionOfAllUsedEnumItems.size()) {
      addElseFunctionWithUnusedItems();  
    } else {
      addElseFunctionWithUsedItems();  
    }
  }

  /**
   * Negated form: matches any item outside the used union.
   */
  private void addElseFunctionWithUsedItems() {
    DmnEnumItem[] itemsArray = unionOfAllUsedEnumItems.toArray(new DmnEnumItem[0]);
    Arrays.sort(itemsArray);
    if (unionOfAllUsedEnumItems.size() == 1) {
      EnumItemNotEquals enumItemNotEquals = new EnumItemNotEquals(itemsArray);
      enumItemNotEquals.setClause(inputClause);
      functions.add(enumItemNotEquals);
    } else if (unionOfAllUsedEnumItems.size() > 1) {
      EnumItemNotElementOf enumItemNotElementOf = new EnumItemNotElementOf(itemsArray);
      enumItemNotElementOf.setClause(inputClause);
      functions.add(enumItemNotElementOf);
    }
  }

  /**
   * Positive form: names the unused items directly.
   */
  private void addElseFunctionWithUnusedItems() {
    DmnEnumItem[] itemsArray = unusedEnumItems.toArray(new DmnEnumItem[0]);
    Arrays.sort(itemsArray);
    if (unusedEnumItems.size() == 1) {
      EnumItemEquals enumItemEquals = new EnumItemEquals(itemsArray);
      enumItemEquals.setClause(inputClause);
      functions.add(enumItemEquals);
    } else if (unusedEnumItems.size() > 1) {
      EnumItemElementOf enumItemElementOf = new EnumItemElementOf(itemsArray);
      enumItemElementOf.setClause(inputClause);
      functions.add(enumItemElementOf);
    }
  }

}
