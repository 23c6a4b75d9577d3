/*
 * Runs a subclass's database work while holding the schema lock from PropertyStore, waiting and
 * retrying until the lock is obtained. Reads are forced to the primary during the work. Afterwards
 * the previous read preference is restored and the lock released, whether the work succeeds or
 * throws. The post-execution hook runs only on success, after the lock has been released.
 */
package com.zenretor.db.migration;

import com.zenretor.product.db.stores.PropertyStore;
import com.mongodb.DB;
import com.mongodb.Mongo;
import com.mongodb.ReadPreference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LockingDbExecutor {
  
  private static final Logger log = LoggerFactory.getLogger(LockingDbExecutor.class);
  
  protected DB db = null;
  
  /**
   * Maximum number of failed lock attempts before giving up; -1 means retry forever. With 2, the
   * third failed attempt throws.
   */
  protected int lockRetries = -1;

  public void execute() {
    
    if(db == null) {
      log.error("Cannot execute DB changes. No DB was defined!");
      throw new RuntimeException("Cannot execute DB changes. No DB was defined!");
    }
    lock();
    
    Mongo mongo = db.getMongo();
    ReadPreference defaultRP = mongo.getReadPreference();
    mongo.setReadPreference(ReadPreference.primary());
    try {
      doExecute();
    } catch(Exception e) {
      mongo.setReadPreference(defaultRP);
      PropertyStore.releaseSchemaLock(db);
      throw new RuntimeException(e);
    }
    mongo.setReadPreference(defaultRP);
    PropertyStore.releaseSchemaLock(db);
    
    doPostExecution();
  }  
  
  private void lock() {
    boolean hasLock = false;
    int retries = 0;
    while(!hasLock) {
      hasLock = PropertyStore.lockSchema(db);
      if(!hasLock) {
        retries++;
        if(lockRetries > -1 && retries > lockRetries) {
          log.warn("Reached maximum number of locking retries.");
          throw new RuntimeException("Reaced maximum number of locking retries.");
        }
        try {
          // Waits three seconds between attempts; an interruption is only logged and the loop
          // keeps trying.
          Thread.sleep(3000);
        } catch (InterruptedException e) {
          log.error("Interrupted Migrator from waiting.",e);
        }
      }
    }
  }

  protected abstract void doExecute() throws Exception;
  
  protected abstract void doPostExecution();
}
