package com.zenretor.controllers.model;

import java.util.Map;

/**
 * Outcome of running a script: the variable changes it made and its captured log output.
 */
public class JavaScriptResponse {

  public Map<String, Object> variableUpdates;
  public String logs;
  /** If present and true, an error occurred when running the JavaScript */
  public Boolean error;

  public JavaScriptResponse() {
  }

  /**
   * The error flag is boxed on assignment, so instances built this way always carry a non-null
   * error.
   */
  public JavaScriptResponse(String logs, boolean error) {
    this.logs = logs;
    this.error = error;
  }
}
