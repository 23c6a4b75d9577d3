/*
 * Describes one API path with its description and its operations, which are kept ordered by their
 * method string.
 */
package com.zenretor.controllers.model;

import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class DocsApi {
  public String path;
  public String description;

  public DocsApi path(String path) {
    this.path = path;
    return this;
  }

  public DocsApi description(String description) {
    this.description = description;
    return this;
  }

  public static class OperationComparator implements Comparator<DocsOperation> {
    @Override
    public int compare(DocsOperation o1, DocsOperation o2) {
      return o1.method.compareTo(o2.method);
    }
  }
  /**
   * TreeSet uses the comparator to decide equality. A second operation with the same method, e.g.
   * two GET entries, is therefore not added, and a null method throws NullPointerException.
   */
  public Set<DocsOperation> operations = new TreeSet<>(new OperationComparator());
}
