package com.zenretor.product.system;

import com.zenretor.product.db.stores.PropertyStore;
import com.zenretor.workflow.impl.util.Time;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheck {

  private static final Logger log = LoggerFactory.getLogger(HealthCheck.class);

  private static final String KEY_HEALTH_CHECK = "healthCheck";
  /**
   * Upper bound on how long check() waits for the store read when the constructor gets a null
   * timeout.
   */
  private static final long TIMEOUT_IN_SECONDS = 4;

  private PropertyStore propertyStore;
  private long timeout;

  /**
   * Creates a health check with a specific timeout in seconds.
   * @param timeout the timeout in seconds; if null, {@link HealthCheck#TIMEOUT_IN_SECONDS} is used.
   */
  public HealthCheck(PropertyStore propertyStore, Long timeout) {
    this.propertyStore = propertyStore;
    this.timeout = timeout != null ? timeout : TIMEOUT_IN_SECONDS;
  }

  public HealthCheck(PropertyStore propertyStore) {
    this(propertyStore, null);
  }

  /**
   * Runs the health check by reading a property from the data store in a separate thread and waiting at most the
   * configured timeout in seconds. The executor is shut down afterwards in any case.
   * @return Returns true, if the read completed in time. Otherwise the read failed or timed out and this
   * method returns false.
   */
  public boolean check() {
    // A fresh executor per call keeps a hung read from blocking later checks; shutdownNow in
    // finally interrupts it so the thread is not leaked.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    LocalDateTime now = Time.now();
    // Copied to a local so the lambda captures the store as it was when the check started.
    PropertyStore propertyStore = this.propertyStore;
    boolean healthy = false;
    try {
      Future<Boolean> wasSuccessful = executor.submit(() -> {
        propertyStore.findPropertyValue(KEY_HEALTH_CHECK, now);
        return true;
      });
      // A timeout, an interrupt or any exception thrown by the read all land in the catch, leaving
      // healthy false.
      healthy = wasSuccessful.get(timeout, TimeUnit.SECONDS);
    } catch (Exception e) {
      log.error("Error during health check.", e);
    } finally {
      executor.shutdownNow();
    }
    return healthy;
  }

}
