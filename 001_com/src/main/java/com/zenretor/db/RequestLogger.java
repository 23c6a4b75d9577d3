/*
 * A logback appender that routes each logging event to the RequestLog bound to the current thread,
 * plus static helpers that manage that binding. A request calls startRequest, may set ids while it
 * runs, and ends with endRequest, which writes the built Log through the LogStore and unbinds it.
 * Events on a thread with no bound log are dropped.
 */
package com.zenretor.db;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.zenretor.model.Log;
import com.zenretor.product.db.stores.LogStore;
import com.zenretor.product.task.Task;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.model.WorkflowInstanceId;

import org.bson.types.ObjectId;

public class RequestLogger extends AppenderBase<LoggingEvent> {
  
  public static final String LOGS_COLLECTION_NAME = "logs";
  public static final ThreadLocal<RequestLog> currentRequestLogs = new ThreadLocal<>();
  
  public RequestLogger() { }


  @Override
  protected void append(LoggingEvent loggingEvent) {
    RequestLog currentLogContext = currentRequestLogs.get();
    if (currentLogContext!=null) {
      currentLogContext.loggingEvents.add(loggingEvent);
    }
  }

  
  public static void startRequest(RequestContext requestContext) {
    currentRequestLogs.set(new RequestLog(requestContext));
  }


  /**
   * Returns the log that was bound before, so the caller can restore it later with resumeLogging.
   */
  public static RequestLog startRequest(String path) {
    RequestLog requestLog = currentRequestLogs.get();
    currentRequestLogs.set(new RequestLog(path));
    return requestLog;
  }


  public static void responseStreamingStarts() {
    currentRequestLogs.get().responseStreamingStarts();
  }


  /**
   * Returns null and stores nothing when no request was started on this thread.
   */
  public static RequestLog endRequest(LogStore logStore) {
    RequestLog requestLog = currentRequestLogs.get();
    if (requestLog!=null) {
      Log log = requestLog.createDbRequestLog();
      logStore.insert(log);
      currentRequestLogs.remove();
    }
    return requestLog;
  }


  public static RequestLog getRequestLog() {
    return currentRequestLogs.get();
  }


  /**
   * Detaches the log, so events on this thread go uncaptured until resumeLogging reattaches it.
   */
  public static RequestLog interruptLogging() {
    RequestLog currentRequestLog = currentRequestLogs.get();
    currentRequestLogs.remove();
    return currentRequestLog;
  }
  
  public static void resumeLogging(RequestLog requestLog) {
    currentRequestLogs.set(requestLog);
  }

  /**
   * An internal id that cannot be parsed as an ObjectId is printed and ignored.
   */
  public static void setProcessInstanceId(WorkflowInstanceId workflowInstanceId) {
    if (workflowInstanceId!=null) {
      try {
        setProcessInstanceId(new ObjectId(workflowInstanceId.getInternal()));
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Each id setter does nothing when no log is bound to the thread.
   */
  public static void setProcessInstanceId(ObjectId processInstanceId) {
    RequestLog requestLog = getRequestLog();
    if (requestLog!=null) {
      requestLog.processInstanceId = processInstanceId;
    }
  }


  public static void setCaseId(ObjectId caseId) {
    RequestLog requestLog = getRequestLog();
    if (requestLog!=null) {
      requestLog.caseId = caseId;
    }
  }
  
  public static void setCaseId(Task task) {
    if (task!=null) {
      setCaseId(task.getCaseId());
    }
  }

  
  public static void setProcessId(ObjectId processId) {
    RequestLog requestLog = getRequestLog();
    if (requestLog!=null) {
      requestLog.processId = processId;
    }
  }


}
