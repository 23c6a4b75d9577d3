/*
 * Records which executor locked a job and when, with the time taken from Time.now at construction.
 */
package com.zenretor.model.timer;

import com.zenretor.workflow.impl.util.Time;

import org.joda.time.LocalDateTime;

public class Lock {

  public LocalDateTime time;
  public String name;
  
  public Lock() {
  }
  
  public Lock(String name) {
    this.time = Time.now();
    this.name = name;
  }
  
}
