package com.zenretor.workflow.impl.util;

import org.joda.time.LocalDateTime;

/**
 * The clock of the engine. Tests can fix the time by setting {@link #now}.
 */
public class Time {

  /** When not null, {@link #now()} returns this time instead of the current time. */
  public static LocalDateTime now = null;

  public static LocalDateTime now() {
    return now != null ? now : new LocalDateTime();
  }
}
