package com.zenvolor.util.tuple;

/**
 * A {@link Pair} whose key can be changed. Its hash code changes with it, so it must not be
 * changed while it is in a hash based collection.
 */
public class MutablePair<L, R> extends Pair<L, R> {

  protected MutablePair(final L left, final R right) {
    super(left, right);
  }

  public static <L, R> MutablePair<L, R> of(final L left, final R right) {
    return new MutablePair<L, R>(left, right);
  }

  public void setKey(final L key) {
    this.left = key;
  }
}
