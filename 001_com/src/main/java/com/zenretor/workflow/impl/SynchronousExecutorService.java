package com.zenretor.workflow.impl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Runs the asynchronous work of workflow instances right away on the calling thread, so a request
 * returns only when the workflow instances it continued wait again or have ended. Chosen with the
 * configuration property zenretor.executor.synchronous (tests, development).
 */
public class SynchronousExecutorService extends AbstractExecutorService {

  protected volatile boolean shutdown = false;

  @Override
  public void execute(Runnable command) {
    if (shutdown) {
      throw new RejectedExecutionException("Executor is shut down");
    }
    command.run();
  }

  @Override
  public void shutdown() {
    shutdown = true;
  }

  /** Nothing is ever queued, so the list is empty. */
  @Override
  public List<Runnable> shutdownNow() {
    shutdown = true;
    return Collections.emptyList();
  }

  @Override
  public boolean isShutdown() {
    return shutdown;
  }

  @Override
  public boolean isTerminated() {
    return shutdown;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) {
    return shutdown;
  }
}
