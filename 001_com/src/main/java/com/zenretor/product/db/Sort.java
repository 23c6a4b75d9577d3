/*
 * Accumulates a MongoDB sort document in call order, with 1 for an ascending field and -1 for a
 * descending one.
 */
package com.zenretor.product.db;

import com.mongodb.BasicDBObject;

public class Sort {
  
  BasicDBObject dbSort = new BasicDBObject();

  public Sort ascending(String fieldName) {
    dbSort.append(fieldName, 1);
    return this;
  }

  public Sort descending(String fieldName) {
    dbSort.append(fieldName, -1);
    return this;
  }

  public BasicDBObject get() {
    return dbSort;
  }

}
