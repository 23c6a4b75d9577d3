/*
 * Builds the body of a $group stage in one BasicDBObject. The constructor or _id sets the grouping
 * key. Each accumulator method appends fieldName -> {operator: expression} and returns this. get
 * hands out that same object, which Aggregation.group wraps in {"$group": ...}.
 */
package com.zenretor.product.db;

import com.mongodb.BasicDBObject;

/**
 * Builds the document of a $group aggregation stage.
 */
public class Grouping {
  
  BasicDBObject dbGroup= new BasicDBObject();

  public Grouping() {
  }

  /**
   * With one field the value is used as given, so it must already carry its "$" prefix. With
   * several fields each becomes a field reference, e.g. ("a","b") gives _id {a:"$a", b:"$b"}. No
   * fields throws.
   */
  public Grouping(String... fields) {
    if (fields.length==0) {
      throw new IllegalArgumentException();
    }
    if (fields.length==1) {
      dbGroup = new BasicDBObject("_id",fields[0]);
    } else {
      BasicDBObject _id = new BasicDBObject();
      for (String field : fields) {
        _id.append(field, "$"+field);
      }
      dbGroup = new BasicDBObject("_id", _id);
    }
  }

  /**
   * Appending to an existing "_id" key replaces its value rather than adding a second key.
   */
  public Grouping _id(Object expression) {
    dbGroup.append("_id", expression);
    return this;
  }
  
  public Grouping first(String fieldName, Object expression) {
    dbGroup.append(fieldName, new BasicDBObject("$first", expression));
    return this;
  }

  /**
   * Shared form of the accumulator methods: it maps the output field to a one-key {command:
   * expression} document.
   */
  private Grouping appendCommand(String fieldName, String command, Object expression) {
    dbGroup.append(fieldName, new BasicDBObject(command, expression));
    return this;
  }

  public Grouping last(String fieldName, Object expression) {
    return appendCommand(fieldName, "$last", expression);
  }

  public Grouping sum(String fieldName, Object expression) {
    return appendCommand(fieldName, "$sum", expression);
  }

  public Grouping max(String fieldName, Object expression) {
    return appendCommand(fieldName, "$max", expression);
  }

  public Grouping avg(String fieldName, Object expression) {
    return appendCommand(fieldName, "$avg", expression);
  }

  public Grouping addToSet(String fieldName, Object expression) {
    return appendCommand(fieldName, "$addToSet", expression);
  }

  public Grouping min(String fieldName, Object expression) {
    dbGroup.append(fieldName, new BasicDBObject("$min", expression));
    return this;
  }

  public Grouping push(String fieldName, Object expression) {
    dbGroup.append(fieldName, new BasicDBObject("$push", expression));
    return this;
  }

  /**
   * Sums the constant 1 for each document, so the field holds the number of documents in each
   * group.
   */
  public Grouping count(String fieldName) {
    return appendCommand(fieldName, "$sum", 1);
  }

  public BasicDBObject get() {
    return dbGroup;
  }
}
