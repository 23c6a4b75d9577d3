package com.zenvolor.util.tuple;

import java.util.Objects;

/**
 * Two values, left and right; left is also called the key and right the value. Pairs are equal
 * when both values are equal.
 *
 * @param <L>
 *            the type of the left value
 * @param <R>
 *            the type of the right value
 */
public class Pair<L, R> {

  protected L left;
  protected R right;

  protected Pair(final L left, final R right) {
    this.left = left;
    this.right = right;
  }

  public static <L, R> Pair<L, R> of(final L left, final R right) {
    return new Pair<L, R>(left, right);
  }

  public L getLeft() {
    return left;
  }

  public R getRight() {
    return right;
  }

  public L getKey() {
    return left;
  }

  public R getValue() {
    return right;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Pair)) {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) obj;
    return Objects.equals(left, other.left) && Objects.equals(right, other.right);
  }

  @Override
  public int hashCode() {
    return Objects.hash(left, right);
  }

  @Override
  public String toString() {
    return "(" + left + "," + right + ")";
  }
}
