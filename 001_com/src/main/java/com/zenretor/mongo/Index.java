package com.zenretor.mongo;

import com.mongodb.BasicDBObject;

/**
 * Fluent builder of index keys; keys keep the order in which they were added.
 */
public class Index {

  protected BasicDBObject keys = new BasicDBObject();

  public BasicDBObject get() {
    return keys;
  }

  public Index ascending(String... fieldNames) {
    for (String fieldName : fieldNames) {
      keys.put(fieldName, 1);
    }
    return this;
  }

  public Index descending(String fieldName) {
    keys.put(fieldName, -1);
    return this;
  }
}
