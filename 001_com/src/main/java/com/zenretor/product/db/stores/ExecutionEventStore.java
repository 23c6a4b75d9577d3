/*
 * Stores execution events in the executionEvents collection through the generic store and runs
 * aggregation pipelines over them, returning the raw result documents.
 */
package com.zenretor.product.db.stores;

import com.zenretor.product.db.Aggregation;
import com.zenretor.product.engine.events.ExecutionEvent;
import com.zenretor.product.report.Report;
import com.mongodb.BasicDBObject;

import java.util.Iterator;

public class ExecutionEventStore extends AbstractGenericStore<ExecutionEvent> {

  public ExecutionEventStore() {
    super("executionEvents");
  }

  protected String getEntityName() {
    return "exec-event";
  }
  
  protected Class<ExecutionEvent> getEntityClass() {
    return ExecutionEvent.class;
  }
  
  public Object runReport(Report report) {
    return null;
  }

  public Iterator<BasicDBObject> runAggregation(Aggregation agg) {
    // The pipeline built by the Aggregation is passed through unchanged, and the results are not
    // mapped to entities.
    return dbCollection.aggregate("aggregate-exec-event", agg.get());
  }
}
