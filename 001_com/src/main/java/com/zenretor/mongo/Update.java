package com.zenretor.mongo;

import com.mongodb.BasicDBObject;

/**
 * Fluent builder of a MongoDB update document. The optional prefix is put in front of the path,
 * for example "activities.2.access." with path "view".
 */
public class Update {

  protected BasicDBObject update = new BasicDBObject();

  public BasicDBObject get() {
    return update;
  }

  /**
   * True when no operation was added, so there is nothing to send to the database.
   */
  public boolean isEmpty() {
    return update.isEmpty();
  }

  public Update set(String path, Object value) {
    return set(path, value, null);
  }

  public Update set(String path, Object value, String prefix) {
    return operation("$set", path, value, prefix);
  }

  /**
   * Sets the value only when it is not null.
   */
  public Update setOpt(String path, Object value) {
    return setOpt(path, value, null);
  }

  public Update setOpt(String path, Object value, String prefix) {
    if (value!=null) {
      set(path, value, prefix);
    }
    return this;
  }

  public Update unset(String path) {
    return operation("$unset", path, 1, null);
  }

  public Update inc(String path, int inc) {
    return operation("$inc", path, inc, null);
  }

  public Update push(String path, Object value) {
    return push(path, value, null);
  }

  public Update push(String path, Object value, String prefix) {
    return operation("$push", path, value, prefix);
  }

  /**
   * Removes every array element equal to the value, or matching it when it is a condition.
   */
  public Update pull(String path, Object value) {
    return pull(path, value, null);
  }

  public Update pull(String path, Object value, String prefix) {
    return operation("$pull", path, value, prefix);
  }

  /**
   * Removes every array element equal to one of the given values.
   */
  public Update pullAll(String path, Object values) {
    return operation("$pullAll", path, values, null);
  }

  public Update addToSet(String path, Object value) {
    return addToSet(path, value, null);
  }

  public Update addToSet(String path, Object value, String prefix) {
    return operation("$addToSet", path, value, prefix);
  }

  protected Update operation(String operator, String path, Object value, String prefix) {
    BasicDBObject fields = (BasicDBObject) update.get(operator);
    if (fields==null) {
      fields = new BasicDBObject();
      update.put(operator, fields);
    }
    fields.put(prefix!=null ? prefix + path : path, value);
    return this;
  }
}
