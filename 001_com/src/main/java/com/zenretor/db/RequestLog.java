/*
 * Collects what happens during one HTTP or async request and turns it into a single Log record.
 * Callers fill the timing fields, captured logback events and process, instance and case ids, then
 * call createDbRequestLog once the request ends. That method reads the request context for method,
 * path, status, user and organization. Each captured event becomes a LogEvent with a short logger
 * name and a syslog severity, and the highest level at INFO or above becomes the record's level.
 * Short logger names are cached in a static map shared by all threads.
 */
package com.zenretor.db;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;

import com.zenretor.model.Log;
import com.zenretor.model.LogEvent;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.rest.RequestContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/** One HTTP request */
public class RequestLog {
  
  /**
   * Set when the object is built, so every duration is measured from construction time.
   */
  public long requestStart = System.currentTimeMillis(); 
  /**
   * Stays null unless responseStreamingStarts is called, and then the request and streaming
   * durations are left out.
   */
  public Long streamingStart = null;
  public long requestEnd;
  
  public List<LoggingEvent> loggingEvents = new ArrayList<>();
  public RequestContext requestContext;
  public String path;

  public ObjectId processId;
  public ObjectId processInstanceId;
  public ObjectId caseId;

  /**
   * Shared across all requests and threads; access is synchronized.
   */
  static Map<String,String> shortLoggerNames = Collections.synchronizedMap(new HashMap<>());
  
  public RequestLog(String path) {
    this.path = path;
  }


  public RequestLog(RequestContext requestContext) {
    this.requestContext = requestContext;
  }


  public void responseStreamingStarts() {
    this.streamingStart = System.currentTimeMillis();
  }

  
  public Log createDbRequestLog() {
    // Duration is taken at call time, so calling this before the request finishes gives a shorter
    // duration.
    long now = System.currentTimeMillis();
    
    Log requestLog = new Log();
    requestLog
      .thread(Thread.currentThread().getId())
      .time(new LocalDateTime(requestStart))
      .processInstanceId(processInstanceId)
      .processId(processId)
      .caseId(caseId)
      .duration((now-requestStart));

    // With no context or an async context, no method or status is recorded and the path is the
    // literal "async".
    if (requestContext!=null && !requestContext.isAsync()) {
      requestLog
        .method(requestContext.getHttpMethod().toString())
        .path(requestContext.getPath())
        .statusCode(requestContext.getHttpStatusCode());
    } else {
      requestLog.path("async");
    }
    User actor = getAuthorizedUser();
    if (actor!=null) {
      requestLog.userId(actor.id);
    }
    Organization organization = getAuthorizedOrganization();
    if (organization!=null) {
      requestLog.organizationId(organization.id);
    }
    if (streamingStart!=null) {
      requestLog.durationRequest((streamingStart-requestStart));
      requestLog.durationStreaming((now-streamingStart));
    }
    // Stays null when no event is INFO or above, so an all-DEBUG request gets no level and no
    // individual logs.
    Level maxLevel = null;
    if (loggingEvents!=null) {
      List<LogEvent> logs = new ArrayList<>(); 
      for (LoggingEvent event : loggingEvents) {
        Level level = event.getLevel();
        LogEvent logEvent = new LogEvent()
          .time(new LocalDateTime(event.getTimeStamp()))
          .level(convertLevel(level.levelInt))
          .loggerName(getShortLoggerName(event.getLoggerName()));
        // max level should not include DEBUG or TRACE
        if (level.isGreaterOrEqual(Level.INFO)) {
          // Keeps the highest level seen; for example, events INFO, WARN, INFO leave WARN.
          if (maxLevel==null || level.isGreaterOrEqual(maxLevel)) {
            maxLevel = level;
          }
        }
        // Any event carrying a throwable marks the whole record as an error, whatever that event's
        // level.
        ThrowableProxy throwableProxy = (ThrowableProxy) event.getThrowableProxy();
        if (throwableProxy!=null) {
          Throwable exception = throwableProxy.getThrowable();
          requestLog.error(true);
          StringWriter stringWriter = new StringWriter();
          exception.printStackTrace(new PrintWriter(stringWriter));
          // The message becomes the formatted message, then the exception text, then the full
          // stack trace on the following lines.
          logEvent.message(event.getFormattedMessage()+": "+exception.toString()+"\n"+stringWriter.toString());
        } else {
          logEvent.message(event.getFormattedMessage());
        }
        logs.add(logEvent);
      }
      // only keep the individual log events when a warning or error occurred
      if ( (maxLevel!=null) && (convertLevel(maxLevel.levelInt) <= 4) ) {
        // Lower severities are more serious: WARN maps to 4 and ERROR to 3, but INFO maps to 6, so
        // events are kept only for warning or error requests.
        requestLog.logs(logs);
      }
    }
    if (maxLevel!=null) {
      requestLog.level(convertLevel(maxLevel.levelInt));
    }
    return requestLog;
  }
  
  private String getShortLoggerName(String loggerName) {
    // The cache is checked first, so repeated logger names skip the substring work.
    String shortLoggerName = shortLoggerNames.get(loggerName);
    if (shortLoggerName==null) {
      // create short logger names  "com.zenretor.rest.RestService" -> "RestService"
      int lastDotIndex = (loggerName!=null ? loggerName.lastIndexOf('.') : -1);
      if (lastDotIndex!=-1) {
        // For example, "a.b.Service" gives "Service". A name with no dot, or a null name, returns
        // null and is not cached.
        shortLoggerName = loggerName.substring(lastDotIndex + 1);
        shortLoggerNames.put(loggerName, shortLoggerName);
      }
    }
    return shortLoggerName;
  }
  

  protected String getPath() {
    if (requestContext!=null) {
      // Prefers the context's servlet method and path, and otherwise falls back to the path given
      // to the path-only constructor.
      return requestContext.getHttpServletMethod() + " " + requestContext.getPath();
    }
    return path;
  }

  
  protected Organization getAuthorizedOrganization() {
    return (requestContext!=null ? requestContext.getAuthenticatedOrganization() : null);
  }
  
  protected User getAuthorizedUser() {
    return (requestContext!=null ? requestContext.getAuthenticatedUser() : null);
  }

  /** maps logback levels to syslog severities */
  public Integer convertLevel(int levelInt) {
    if (levelInt==Level.DEBUG_INT) return 7;
    if (levelInt==Level.ERROR_INT) return 3;
    if (levelInt==Level.INFO_INT) return 6;
    if (levelInt==Level.WARN_INT) return 4;
    if (levelInt==Level.TRACE_INT) return 7;
    if (levelInt==Level.OFF_INT) return 0;
    // Any other level, such as ALL, maps to 7, the same as DEBUG and TRACE.
    return 7;
  }
}
