/*
 * Accumulates name -> spec pairs in one document, keeping call order. A 0 excludes a field, a 1
 * includes it, and a string or document gives a computed value. includeFieldWithIfNull wraps a
 * field in $ifNull, e.g. ("city","addr","n/a") gives {city: {$ifNull: ["$addr","n/a"]}}. get
 * returns the same document, which Aggregation.project wraps.
 */
package com.zenretor.product.db;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

/**
 * Builds the document of a $project aggregation stage.
 */
public class Projection {
  
  BasicDBObject dbProjection = new BasicDBObject();

  public Projection suppressId() {
    dbProjection.append("_id", 0);
    return this;
  }

  public Projection excludeField(String field) {
    dbProjection.append(field, 0);
    return this;
  }

  public Projection includeField(String field) {
    dbProjection.append(field, 1);
    return this;
  }

  public Projection includeField(String field, String expression) { // $-prefix
    dbProjection.append(field, expression);
    return this;
  }

  public Projection includeField(String field, BasicDBObject object) { // $-prefix
    dbProjection.append(field, object);
    return this;
  }
  
  public Projection includeFieldWithIfNull(String includeFieldName, String field, String nullValue) {
    dbProjection.append(includeFieldName, ifNull(field, nullValue));
    return this;
  }
  
  /**
   * The "$" is added here, so field is passed as a plain name and nullValue is used as a literal.
   */
  private BasicDBObject ifNull(String field, String nullValue) {
    BasicDBObject dbObject = new BasicDBObject();
    BasicDBList nullCondition = new BasicDBList();
    nullCondition.add("$"+field);
    nullCondition.add(nullValue);
    dbObject.append("$ifNull", nullCondition);
    return dbObject;
  }
  
  /**
   * Adds a literal key named "columns" holding the given list.
   */
  public Projection columns(BasicDBList columns) {
    dbProjection.append("columns", columns);
    return this;
  }

  public BasicDBObject get() {
    return dbProjection;
  }
}
