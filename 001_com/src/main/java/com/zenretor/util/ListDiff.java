/*
 * Compares an old list (left) with a new one (right) using equals and records which elements were
 * removed and which were added. of() is the only way to build one, and it runs the comparison
 * immediately.
 */
package com.zenretor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListDiff<T> {
  public List<T> left;
  public List<T> right;
  public List<T> additions;
  public List<T> deletions;
  
  public static <T> ListDiff<T> of(List<T> left, List<T> right) {
    ListDiff<T> diff = new ListDiff<>(left, right);
    diff.compute();
    return diff;
  }

  private ListDiff(List<T> left, List<T> right ) {
    this.left = left;
    this.right = right;
  }

  /**
   * Null lists count as empty. removeAll drops every equal occurrence, so left [a, a, b] and right
   * [a] give deletions [b] and no additions; both results are read-only.
   */
  private void compute() {
    if (left==null) {
      left = new ArrayList<>();
    }
    if (right==null) {
      right = new ArrayList<>();
    }
    deletions = new ArrayList<>(left);
    deletions.removeAll(right);
    deletions = Collections.unmodifiableList(deletions);

    additions = new ArrayList<>(right);
    additions.removeAll(left);
    additions = Collections.unmodifiableList(additions);
  }
}
