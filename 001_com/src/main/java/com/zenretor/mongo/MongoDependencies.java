package com.zenretor.mongo;

import com.zenretor.workflow.impl.DefaultDependencies;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.gridfs.GridFS;

/**
 * Dependencies of an engine that keeps its data in MongoDB. The client, the database and GridFS
 * are created on their first lookup from the Configuration that a subclass adds to the brewery;
 * MongoDb and the workflow instance store are ingredients.
 */
public class MongoDependencies extends DefaultDependencies {

  public MongoDependencies() {
    brewery.supplier(new MongoClientSupplier(), MongoClient.class);
    brewery.supplier(new MongoDbSupplier(), DB.class);
    brewery.supplier(new MongoGridFSSupplier(), GridFS.class);
    brewery.ingredient(new MongoDb());
    brewery.ingredient(new WorkflowInstanceStore());
  }

  /**
   * Brews and starts every ingredient.
   */
  public void start() {
    brewery.beer(this);
  }

  /**
   * Closes the Mongo client and with it the connections of the database and of GridFS.
   */
  public void stop() {
    brewery.get(MongoClient.class).close();
  }
}
