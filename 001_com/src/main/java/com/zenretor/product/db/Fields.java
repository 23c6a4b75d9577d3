/*
 * Narrows the inherited include and exclude calls so that chained calls keep this type.
 */
package com.zenretor.product.db;

public class Fields extends com.zenretor.mongo.Fields {
  
  public Fields include(String... fieldNames) {
    super.include(fieldNames);
    return this;
  }

  public Fields exclude(String... fieldNames) {
    super.exclude(fieldNames);
    return this;
  }
}
