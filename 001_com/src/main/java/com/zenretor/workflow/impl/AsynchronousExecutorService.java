package com.zenretor.workflow.impl;

import com.zenretor.rest.RequestContext;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the asynchronous work of workflow instances on a pool of daemon threads, after the request
 * that reached the asynchronous activities has returned. Each task continues the request context
 * of the thread that handed it over (its authenticated organization and request cache), so the
 * activities see the same organization as they would on the request thread.
 */
public class AsynchronousExecutorService extends ThreadPoolExecutor {

  private static final AtomicInteger threadCount = new AtomicInteger();

  public AsynchronousExecutorService() {
    super(Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().availableProcessors(),
      60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
      runnable -> {
        Thread thread = new Thread(runnable, "workflow-async-" + threadCount.incrementAndGet());
        // Pending work must not keep the JVM from stopping.
        thread.setDaemon(true);
        return thread;
      });
    allowCoreThreadTimeOut(true);
  }

  @Override
  public void execute(Runnable command) {
    RequestContext requestContext = RequestContext.current();
    RequestContext asyncContext = requestContext != null ? requestContext.cloneForAsynchronousContinuation() : null;
    super.execute(() -> {
      if (asyncContext != null) {
        asyncContext.open();
      }
      try {
        command.run();
      } finally {
        if (asyncContext != null) {
          asyncContext.close();
        }
      }
    });
  }
}
