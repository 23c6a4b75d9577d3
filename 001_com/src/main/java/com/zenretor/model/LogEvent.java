/*
 * Holds one log record: level, logger name, message and time. Jackson names the logger name "ln"
 * and the message "msg" in JSON, and each setter returns the same instance so calls can be
 * chained.
 */
package com.zenretor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.LocalDateTime;

public class LogEvent {
  
  public Integer level;
  @JsonProperty("ln")
  public String loggerName;
  @JsonProperty("msg")
  public String message;
  public LocalDateTime time;
  
  public LogEvent level(Integer level) {
    this.level = level;
    return this;
  }
  public LogEvent loggerName(String loggerName) {
    this.loggerName = loggerName;
    return this;
  }
  public LogEvent message(String message) {
    this.message = message;
    return this;
  }
  public LogEvent time(LocalDateTime time) {
    this.time = time;
    return this;
  }
}
