/*
 * Builds the database sort order for case listings from a client sort string such as name or
 * -dueDate. The field name is checked against FIELD_MAPPINGS and translated to its stored field,
 * and a leading minus selects descending order. Some fields add a required pre-sort key.
 * getCaseSorting always puts closed ascending first and falls back to lastUpdated descending when
 * the request adds nothing.
 */
package com.zenretor.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cases {

  /**
   * dbOrder is 1 for ascending and -1 for descending.
   */
  public static class Order {

    public String dbField;
    public int dbOrder;

    private Order(String dbField, int dbOrder) {
      this.dbField = dbField;
      this.dbOrder = dbOrder;
    }

    public static Order descending(String dbField) {
      return new Order(dbField, -1);
    }

    public static Order ascending(String dbField) {
      return new Order(dbField, 1);
    }

    @Override
    public String toString() {
      // Prints ascending fields bare and any other order with a leading minus, so
      // descending("lastUpdated") prints -lastUpdated.
      return (1==dbOrder?"":"-")+dbField;
    }
  }

  private static final Order FIRST_PRIO_CASE_SORTING = Order.ascending("closed");
  private static final Order DEFAULT_SECOND_PRIO_CASE_SORTING = Order.descending("lastUpdated");
  
  private static final Map<String, String> FIELD_MAPPINGS;

  static {
    FIELD_MAPPINGS = new HashMap<>();
    FIELD_MAPPINGS.put("dueDate", "dueDate");
    FIELD_MAPPINGS.put("lastUpdated", "lastUpdated");
    // The client field name sorts on the stored nameLower field.
    FIELD_MAPPINGS.put("name", "nameLower");
    FIELD_MAPPINGS.put("priority", "priority");
  }

  private static final Map<String, Order> REQUIRED_PRE_SORTING;

  static {
    REQUIRED_PRE_SORTING = new HashMap<>();
    // Sorting by dueDate or priority first orders by this extra key, placed between closed and the
    // chosen field.
    REQUIRED_PRE_SORTING.put("dueDate", Order.descending("hasDueDate"));
    REQUIRED_PRE_SORTING.put("priority", Order.descending("hasPriority"));
  }

  public static boolean isValidCaseSorting(String sorting) {
    if (sorting != null) {
      if (sorting.startsWith("-")) {
        // replaceFirst removes the leading minus, whose presence startsWith has just confirmed.
        sorting = sorting.replaceFirst("-", "");
      }

      return FIELD_MAPPINGS.containsKey(sorting);
    }
    return false;
  }

  /**
   * Traces: -priority gives closed ascending, hasPriority descending, priority descending. name
   * gives closed ascending, nameLower ascending. A null or unknown value gives closed ascending,
   * lastUpdated descending.
   */
  public static List<Order> getCaseSorting(String demandedSorting) {
    List<Order> sort = new ArrayList<>();
    sort.add(FIRST_PRIO_CASE_SORTING);

    if (demandedSorting != null) {
      boolean descending = demandedSorting.startsWith("-");

      if (descending) {
        demandedSorting = demandedSorting.replaceFirst("-", "");
      }

      if (FIELD_MAPPINGS.containsKey(demandedSorting)) {
        Order preSort = REQUIRED_PRE_SORTING.get(demandedSorting);
        if (preSort != null) {
          sort.add(preSort);
        }
        if (descending) {
          sort.add(Order.descending(FIELD_MAPPINGS.get(demandedSorting)));
        } else {
          sort.add(Order.ascending(FIELD_MAPPINGS.get(demandedSorting)));
        }
      }
    }
    // Only the closed entry is present, meaning the request was null or not a known field.
    if (sort.size() == 1) {
      sort.add(DEFAULT_SECOND_PRIO_CASE_SORTING);
    }
    return sort;
  }
}
