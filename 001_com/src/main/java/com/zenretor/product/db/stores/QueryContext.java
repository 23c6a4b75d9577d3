/*
 * A callback that the stores' filter methods fill with the unpaged match count.
 */
package com.zenretor.product.db.stores;

public interface QueryContext {
  void setResultSize(long resultSize);
  boolean isAsync();
}
