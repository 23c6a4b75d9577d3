/*
 * Builds a projection for find calls: include sets each named field to 1, exclude sets it to 0,
 * and get hands out the live document.
 */
package com.zenretor.mongo;

import com.mongodb.BasicDBObject;

/**
 * Fluent builder of a projection: the fields a find returns.
 */
public class Fields {

  protected BasicDBObject fields = new BasicDBObject();

  public BasicDBObject get() {
    return fields;
  }

  public Fields include(String... fieldNames) {
    return put(fieldNames, 1);
  }

  public Fields exclude(String... fieldNames) {
    return put(fieldNames, 0);
  }

  private Fields put(String[] fieldNames, int value) {
    for (String fieldName : fieldNames) {
      // A field named again keeps the later value.
      fields.put(fieldName, value);
    }
    return this;
  }
}
