/*
 * Holds one record of a handled HTTP request: its timings in milliseconds, method, path, status
 * code, the user, organization and process it concerns, and its log events. Each field can be set
 * directly or through a same-named setter that returns this, so a record can be built in one
 * chained expression. Several fields are read and written by Jackson under short JSON names.
 */
package com.zenretor.model;

import com.zenretor.product.common.Identifiable;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Log implements Identifiable {

  /**
   * Unlike the other fields this one is protected, so outside code reaches it only through getId,
   * setId or id.
   */
  protected ObjectId id;
  public ObjectId caseId;
  /** total request handling including streaming in [ms] */
  @JsonProperty("dtot")
  public Long duration;
  /** request handling excluding streaming in [ms] */
  @JsonProperty("dreq")
  public Long durationRequest;
  /** streaming duration in [ms] */
  @JsonProperty("dstr")
  public Long durationStreaming;
  public Boolean error;
  public Integer level;
  public List<LogEvent> logs;
  /** http method */
  public String method;
  @JsonProperty("u")
  public ObjectId userId;
  /**
   * Kept beside userId with no check tying the two together; each setter fills only its own field,
   * and the same holds for organization and organizationId.
   */
  public User user;
  public ObjectId organizationId;
  public Organization organization;
  /** request uri path */
  public String path;
  @JsonProperty("pr")
  public ObjectId processId;
  @JsonProperty("pid")
  public ObjectId processInstanceId;
  @JsonProperty("sc")
  public Integer statusCode;
  public Long thread;
  public LocalDateTime time;

  public ObjectId getId() {
    return id;
  }
  public void setId(ObjectId id) {
    this.id = id;
  }
  /**
   * Same as setId but returns this, e.g. new Log().id(a).caseId(b) sets both fields in one
   * expression.
   */
  public Log id(ObjectId id) {
    this.id = id;
    return this;
  }
  public Log caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }
  public Log duration(Long duration) {
    this.duration = duration;
    return this;
  }
  public Log durationRequest(Long durationRequest) {
    this.durationRequest = durationRequest;
    return this;
  }
  public Log durationStreaming(Long durationStreaming) {
    this.durationStreaming = durationStreaming;
    return this;
  }
  public Log error(Boolean error) {
    this.error = error;
    return this;
  }
  public Log level(Integer level) {
    this.level = level;
    return this;
  }
  /**
   * Stores the caller's list itself, so later changes to that list show in this record.
   */
  public Log logs(List<LogEvent> logs) {
    this.logs = logs;
    return this;
  }
  public Log method(String method) {
    // Uppercases the value, so "get" is stored as "GET", while null stays null; assigning the
    // public field directly skips this step.
    this.method = method!=null ? method.toUpperCase() : null;
    return this;
  }
  public Log userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }
  public Log user(User user) {
    this.user = user;
    return this;
  }
  public Log organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  public Log organization(Organization organization) {
    this.organization = organization;
    return this;
  }
  public Log path(String path) {
    this.path = path;
    return this;
  }
  public Log processId(ObjectId processId) {
    this.processId = processId;
    return this;
  }
  public Log processInstanceId(ObjectId processInstanceId) {
    this.processInstanceId = processInstanceId;
    return this;
  }
  public Log statusCode(Integer statusCode) {
    this.statusCode = statusCode;
    return this;
  }
  public Log thread(Long thread) {
    this.thread = thread;
    return this;
  }
  public Log time(LocalDateTime time) {
    this.time = time;
    return this;
  }
}
