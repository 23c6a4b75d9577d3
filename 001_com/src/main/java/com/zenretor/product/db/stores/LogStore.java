/*
 * Specializes the generic store for Log entities, passing the name "logs" to the parent
 * constructor.
 */
package com.zenretor.product.db.stores;

import com.zenretor.model.Log;
import com.zenretor.product.db.Query;

import java.util.List;

public class LogStore extends AbstractGenericStore<Log> {

  public LogStore() {
    super("logs");
  }

  @Override
  protected String getEntityName() {
    return "log";
  }

  @Override
  protected Class<Log> getEntityClass() {
    return Log.class;
  }

  /**
   * Hands the query unchanged to the inherited findEntities under the operation key "find-logs".
   */
  public List<Log> findLogs(Query query) {
    return findEntities("find-logs", query);
  }
}
