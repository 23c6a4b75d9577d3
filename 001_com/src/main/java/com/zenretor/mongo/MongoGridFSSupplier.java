/*
 * Supplies a GridFS store kept apart from the main data, in a database named after the configured
 * one plus "-files". For example, "wf" gives "wf-files".
 */
package com.zenretor.mongo;

import com.zenretor.Configuration;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.configuration.Supplier;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.WriteConcern;
import com.mongodb.gridfs.GridFS;

public class MongoGridFSSupplier implements Supplier {

  @Override
  public Object supply(Brewery brewery) {
    Configuration configuration = brewery.get(Configuration.class);
    String databaseName = configuration.getDatabaseName();
    MongoClient mongoClient = brewery.get(MongoClient.class);
    DB filesDb = mongoClient.getDB(databaseName+"-files");
    // Acknowledged write concern makes each write to the files database wait for the server's
    // acknowledgement.
    filesDb.setWriteConcern(WriteConcern.ACKNOWLEDGED);
    return new GridFS(filesDb);
  }

  @Override
  public boolean isSingleton() {
    return true;
  }
}
