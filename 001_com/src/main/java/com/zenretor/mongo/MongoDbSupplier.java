/*
 * Supplies the database named in Configuration, taken from the brewery's MongoClient. The client
 * must therefore be obtainable from the same brewery; the supplier reports itself as a singleton.
 */
package com.zenretor.mongo;

import com.zenretor.Configuration;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Supplier;
import com.mongodb.MongoClient;

public class MongoDbSupplier implements Supplier {

  @Override
  public Object supply(Brewery brewery) {
    Configuration configuration = brewery.get(Configuration.class);
    String databaseName = configuration.getDatabaseName();
    MongoClient mongoClient = brewery.get(MongoClient.class);
    return mongoClient.getDB(databaseName);
  }

  @Override
  public boolean isSingleton() {
    return true;
  }
}
