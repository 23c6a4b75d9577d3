/*
 * Holds the DB handle that brew takes from the brewery and hands out its collections wrapped as
 * MongoCollection. brew must run, or setDb be called, before createCollection, because db starts
 * null.
 */
package com.zenretor.mongo;

import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.mongodb.DB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDb implements Brewable {
  
  public static final Logger log = LoggerFactory.getLogger(MongoDb.class);
  public static final String _ID = "_id";
  
  protected DB db;
  
  public MongoDb() {
  }

  @Override
  public void brew(Brewery brewery) {
    db = brewery.get(DB.class);
  }

  public MongoCollection createCollection(String collectionName) {
    return new MongoCollection(db.getCollection(collectionName));
  }
  
  public DB getDb() {
    return db;
  }
  
  public void setDb(DB db) {
    this.db = db;
  }
}
