/*
 * Test variant of JobExecutor that swaps the pool for a TestExecutor after brew and lets callers
 * claim jobs directly. Each direct call sets the ignoreDueDate flag in a try/finally; the flag
 * drops the dueDate condition from the lock query, and the type-specific methods also add a type
 * filter.
 */
package com.zenretor.model.timer;

import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.workflow.impl.configuration.Brewery;

public class TestJobExecutor extends JobExecutor {

  /**
   * Read only by the createJobLockQuery overloads; every setter resets it in finally, so a call
   * that throws does not leave due dates ignored.
   */
  boolean ignoreDueDate = false;
  
  @Override
  public void brew(Brewery brewery) {
    super.brew(brewery);
    this.executor = new TestExecutor();
  }

  /**
   * Unlike the parent, this does not cancel the timer or take tickLock; it only clears isRunning
   * and stops the executor.
   */
  @Override
  public synchronized void shutdown() {
    if (isRunning) {
      isRunning = false;
      shutdownExecutor();
    }
  }
  
  /**
   * Claims any job that is not locked or done, whatever its dueDate, and submits it to the
   * executor.
   */
  public boolean executeOneJobIgnoreDueDate() {
    try {
      ignoreDueDate = true;
      return super.executeOneJob();
    } finally {
      ignoreDueDate = false;
    }
  }
  
  @Override
  protected Query createJobLockQuery() {
    if (ignoreDueDate) {
      return new Query()
              .doesNotExist("lock")
              .doesNotExist("done");
    }
    else {
      return super.createJobLockQuery();
    }
  }

  /** executes the first job of the given type that is not locked or done, ignoring the due date */
  public boolean executeOneJobOfType(Class<? extends Job> type) {
    try {
      ignoreDueDate = true;
      Job job = getJobForExecution(type);
      return super.executeOneJob(job);
    } finally {
      ignoreDueDate = false;
    }
  }

  /**
   * Claims jobs of the type until none is left; the final null goes to executeOneJob, which
   * returns false and submits nothing.
   */
  public void executeAllJobsOfType(Class<? extends Job> type) {
    try {
      ignoreDueDate = true;
      Job job;
      do {
        job = getJobForExecution(type);
        super.executeOneJob(job);
      } while (job != null);
    } finally {
      ignoreDueDate = false;
    }
  }
  
  /** makes the query and calls the lock operation.
   * @see createJobLockQuery */
  protected Job getJobForExecution(Class<? extends Job> type) {
    Query query = createJobLockQuery(type);
    return jobStore.lockJob(query, new Lock(name));
  }

  /**
   * Without ignoreDueDate the type is not applied, and the parent's due-date query is used
   * instead.
   */
  private Query createJobLockQuery(Class<? extends Job> type) {
    if (ignoreDueDate) {
      return new Query()
              .doesNotExist("lock")
              .doesNotExist("done")
              .equal("type", JobStore.getTypeName(type));
    }
    else {
      return super.createJobLockQuery();
    }
  }
}
