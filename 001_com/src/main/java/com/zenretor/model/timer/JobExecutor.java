/*
 * Polls a JobStore on a java.util.Timer and hands due jobs to a thread pool. brew wires in the
 * store and dependencies, builds the pool and starts the timer, which calls run at once and then
 * every checkInterval. Each run claims jobs one at a time through getJobForExecution, tagging each
 * lock with name, and submits them until no job is found or the executor stops. tickLock is shared
 * by run and shutdown, so the pool is stopped only after the current claiming loop has ended.
 * schedule stores new jobs, and a later tick picks them up once their dueDate has passed.
 */
package com.zenretor.model.timer;

import com.zenretor.Configuration;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.util.concurrent.MoreExecutors;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobExecutor extends TimerTask implements Brewable {

  private static final Logger log = LoggerFactory.getLogger(JobExecutor.class);

  /**
   * Pool size comes from zenretor.executor.corePoolSize and defaults to twice the processor count,
   * e.g. 16 threads on 8 cores. Guava's exiting wrapper runs the pool on daemon threads, so the
   * pool does not keep the JVM alive.
   */
  private static ScheduledExecutorService createDefaultExecutor(Configuration configuration) {
    int corePoolSize = configuration.getInteger("zenretor.executor.corePoolSize", Runtime.getRuntime().availableProcessors()*2);
    ScheduledThreadPoolExecutor interruptableJobWorker = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(corePoolSize);
    return MoreExecutors.getExitingScheduledExecutorService(interruptableJobWorker);
  }
  
  // configuration //////////////////////////////////////////////////////////////
  
  /** name of this executor, used when locking jobs */
  public String name;

  // dependencies ///////////////////////////////////////////////////////////////
  
  protected JobStore jobStore;
  protected Dependencies dependencies;
  protected Executor executor;

  // state //////////////////////////////////////////////////////////////////////

  public Timer timer = null;
  /**
   * brew sets this to true before the timer starts, and shutdown sets it to false; run checks it
   * before claiming each job, so a shutdown ends the current loop.
   */
  public volatile boolean isRunning = false;
  /**
   * run holds this lock for a whole claiming loop and shutdown holds it while stopping the pool,
   * so the pool is not shut down while jobs are still being submitted.
   */
  private final Object tickLock = new Object();
  
  // configuration //////////////////////////////////////////////////////////////
  
  /** interval between checks for jobs due */
  private long checkInterval = TimeUnit.SECONDS.toMillis(30);

  /**
   * The host name becomes the lock owner, so executors on different hosts hold distinguishable
   * locks; if the name cannot be resolved, this instance's identity hash is used instead.
   */
  public JobExecutor() {
    try {
      this.name = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      this.name = Integer.toString(System.identityHashCode(this));
    }
  }

  @Override
  public void brew(Brewery brewery) {
    this.dependencies = brewery.get(Dependencies.class);
    this.jobStore = brewery.get(JobStore.class);
    this.executor = createDefaultExecutor(dependencies.get(Configuration.class));
    if (!isRunning) {
      if (executor == null) {
        throw new RuntimeException("No executor configured in JobExecutor");
      }
      this.isRunning = true;
      this.timer = new Timer();
      // The first run happens immediately, with later runs at a fixed delay of checkInterval (30
      // seconds); a TimerTask can be scheduled only once, so this instance stays bound to this
      // timer.
      this.timer.schedule(this, 0, checkInterval);
    }
  }

  /**
   * Only a ScheduledExecutorService is stopped, and any other Executor is left as it is; jobs
   * already submitted may finish, with up to 30 seconds spent waiting for them.
   */
  protected void shutdownExecutor() {
    if (executor instanceof ScheduledExecutorService) {
      ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) executor;
      if (!scheduledExecutorService.isShutdown()) {
        try {
          log.debug("shutting down executor " + executor);
          // shutdown() doesn't interrupt running tasks
          scheduledExecutorService.shutdown();
          // hence awaitTermination.
          scheduledExecutorService.awaitTermination(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }

  public void execute(Runnable command) {
    executor.execute(command);
  }
  
  /** Cancels the timer and shuts down the executor. */
  public void shutdown() {
    if (isRunning) {
      // Cancelling the timer first prevents new ticks; clearing isRunning makes a running loop
      // stop after its current job; taking tickLock then waits for that loop before the pool is
      // stopped.
      timer.cancel();
      isRunning = false;
      synchronized (tickLock) {
        shutdownExecutor();
      }
    }
  }

  public boolean isRunning() {
    return isRunning;
  }

  /**
   * Runs on the timer thread. RuntimeExceptions are caught here because an uncaught exception in a
   * TimerTask ends the Timer's thread, and no further checks would run.
   */
  @Override
  public void run() {
    log.debug("Checking for jobs");
    boolean success = true;
    synchronized (tickLock) {
      try {
        // Keeps claiming until a call finds no job, so a backlog is drained within one tick
        // instead of at one job per 30 seconds.
        while (isRunning && success) {
          success = executeOneJob();
        }
      } catch (RuntimeException e) {
        log.error("Checking jobs failed", e);
      }
    }
    log.debug("Checking jobs done");
  }

  /** Gets one job for execution and calls the next overloaded executeOneJob(Job) */
  public boolean executeOneJob() {
    Job job = getJobForExecution();
    return executeOneJob(job);
  }

  /**
   * Returns true as soon as the job is submitted, not when it completes; dependencies are set on
   * the job before it is handed to another thread.
   */
  public boolean executeOneJob(Job job) {
    if (job != null) {
      job.setDependencies(dependencies);
      executor.execute(new ExecuteJob(dependencies, job));
      return true;
    }
    return false;
  }

  /** makes the query and calls the lock operation.
   * @see createJobLockQuery */
  protected Job getJobForExecution() {
    Query query = createJobLockQuery();
    // executeOneJob reads a null result as no job available, which ends the claiming loop in run.
    return jobStore.lockJob(query, new Lock(name));
  }

  /** constructs the query for a job that is due and not locked or done */
  protected Query createJobLockQuery() {
    // Matches jobs whose dueDate is at or before now and that have neither a lock nor a done
    // field.
    return new Query()
            .lte("dueDate", Time.now().toDate())
            .doesNotExist("lock")
            .doesNotExist("done");
  }

  /**
   * Rejects jobs without a dueDate or with an existing lock; a saved job is claimed by a later
   * tick once it is due.
   */
  public void schedule(Job job) {
    if (job.dueDate==null) {
      throw new RuntimeException("job.dueDate is null");
    }
    if (job.lock!=null) {
      throw new RuntimeException("job.lock is not null");
    }
    this.jobStore.save(job);
  }

}
