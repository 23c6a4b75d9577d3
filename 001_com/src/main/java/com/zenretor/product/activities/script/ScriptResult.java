package com.zenretor.product.activities.script;

import com.zenretor.workflow.api.model.TypedValue;

import java.util.Map;

/**
 * What the script server answers for one run: the value the script returned, the variables it
 * changed, its log output and, when the run failed, the error.
 */
public class ScriptResult {

  /** The value of the script's last expression, e.g. the outcome of a condition script. */
  public Object result;
  protected Map<String, TypedValue> variableUpdates;
  protected String log;
  protected String error;

  public ScriptResult() {
  }

  public ScriptResult(String log, String error) {
    this.log = log;
    this.error = error;
  }

  /** The new values by script variable name; null when the script changed none. */
  public Map<String, TypedValue> getVariableUpdates() {
    return variableUpdates;
  }

  public String getLog() {
    return log;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public boolean hasError() {
    return error != null;
  }
}
