/*
 * Describes one entry in a TimeTrigger's event log: when it was written, which of three kinds it
 * is, and only the fields that kind uses. TimeTrigger's addEvent helpers build each entry through
 * the fluent setters below, one helper per kind.
 */
package com.zenretor.product.integration.time;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class TimeTriggerEvent {
  /**
   * In entries built by TimeTrigger's helpers, nextTime entries carry nextTime, caseCreated
   * entries carry caseId and caseName, and notScheduled entries carry reason.
   */
  public static final String TYPE_NEXT_TIME = "nextTime";
  public static final String TYPE_CASE_CREATED = "caseCreated";
  public static final String TYPE_NOT_SCHEDULED = "notScheduled";

  protected ObjectId caseId;
  protected String caseName;
  protected LocalDateTime nextTime;
  protected String reason;
  /**
   * Moment the entry was recorded, taken from Time.now(); a scheduled moment goes in nextTime
   * instead.
   */
  protected LocalDateTime time;
  protected String type;

  public TimeTriggerEvent() {
  }

  public ObjectId getCaseId() {
    return caseId;
  }
  public void setCaseId(ObjectId caseId) {
    this.caseId = caseId;
  }
  public TimeTriggerEvent caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }
  public String getCaseName() {
    return caseName;
  }
  public void setCaseName(String caseName) {
    this.caseName = caseName;
  }
  public TimeTriggerEvent caseName(String caseName) {
    this.caseName = caseName;
    return this;
  }
  public LocalDateTime getNextTime() {
    return nextTime;
  }
  public void setNextTime(LocalDateTime nextTime) {
    this.nextTime = nextTime;
  }
  public TimeTriggerEvent nextTime(LocalDateTime nextTime) {
    this.nextTime = nextTime;
    return this;
  }
  public String getReason() {
    return reason;
  }
  public void setReason(String reason) {
    this.reason = reason;
  }
  public TimeTriggerEvent reason(String reason) {
    this.reason = reason;
    return this;
  }
  public LocalDateTime getTime() {
    return time;
  }
  public void setTime(LocalDateTime time) {
    this.time = time;
  }
  public TimeTriggerEvent time(LocalDateTime time) {
    this.time = time;
    return this;
  }
  public String getType() {
    return type;
  }
  public void setType(String type) {
    this.type = type;
  }
  public TimeTriggerEvent type(String type) {
    this.type = type;
    return this;
  }

}
