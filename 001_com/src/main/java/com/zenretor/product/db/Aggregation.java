/*
 * Collects aggregation stages in call order, along with the options they run with. Each stage
 * method wraps its argument in a one-key document such as {"$match": query}, appends it to one
 * shared list and returns this, so calls chain and the call order becomes the stage order. The
 * Query, Sort, Grouping and Projection overloads unwrap their argument with get() and delegate to
 * the DBObject forms. Options come from a builder that starts in inline output mode, and
 * getOptions builds from it on each call.
 */
package com.zenretor.product.db;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a MongoDB aggregation pipeline together with its options.
 */
public class Aggregation {
  
  private List<DBObject> pipeline = new ArrayList<DBObject>();
  /**
   * The builder is kept instead of built options, so an option call made after construction
   * changes what every later getOptions returns.
   */
  private AggregationOptions.Builder optionBuilder = AggregationOptions.builder();
  
  public Aggregation() {
    this.optionBuilder.outputMode(AggregationOptions.OutputMode.INLINE);
  }

  public List<DBObject> get() {
    // Returns the list field itself, so stages a caller adds or removes through it become part of
    // this pipeline.
    return pipeline;
  }

  public AggregationOptions getOptions() {
    return optionBuilder.build();
  }
  
  public Aggregation optionUseCursorAndDisk() {
    // Switches from the inline default to cursor output and allows disk use; it affects only
    // getOptions calls made afterwards.
    optionBuilder.outputMode(AggregationOptions.OutputMode.CURSOR).allowDiskUse(true);
    return this;
  }
  
  public Aggregation limit(int limit) {
    pipeline.add(new BasicDBObject("$limit", limit));
    return this;
  }

  public Aggregation outputCollection(String collectionName) {
    pipeline.add(new BasicDBObject("$out", collectionName));
    return this;
  }
  
  public Aggregation match(Query query) {
    match(query.get());
    return this;
  }

  public Aggregation match(DBObject query) {
    pipeline.add(new BasicDBObject("$match", query));
    return this;
  }

  public Aggregation sort(Sort sort) {
    sort(sort.get());
    return this;
  }

  public Aggregation sort(DBObject dbSort) {
    pipeline.add(new BasicDBObject("$sort", dbSort));
    return this;
  }

  public Aggregation group(Grouping grouping) {
    group(grouping.get());
    return this;
  }

  public Aggregation group(DBObject dbGrouping) {
    pipeline.add(new BasicDBObject("$group", dbGrouping));
    return this;
  }

  public Aggregation project(Projection projection) {
    project(projection.get());
    return this;
  }

  public Aggregation project(DBObject dbProjection) {
    pipeline.add(new BasicDBObject("$project", dbProjection));
    return this;
  }

  public Aggregation lookup(DBObject dbProjection) {
    pipeline.add(new BasicDBObject("$lookup", dbProjection));
    return this;
  }

  /**
   * The argument is typed Object because $unwind accepts either a field path string or a document.
   */
  public Aggregation unwind(Object dbProjection) {
    pipeline.add(new BasicDBObject("$unwind", dbProjection));
    return this;
  }
}
