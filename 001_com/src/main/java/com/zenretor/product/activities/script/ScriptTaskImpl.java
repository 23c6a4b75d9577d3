/*
 * Workflow activity that runs a script and copies its results back into workflow variables, and
 * reports itself as async. parse compiles the script through the resolved ScriptService when that
 * service is configured, and records the types of mapped variables. execute moves onwards when no
 * script was compiled. Otherwise it runs the script with the request's authenticated organization
 * and writes updates back for mapped names. It then stores a JavaScriptEvent with the script log
 * and the updates, checked against the recorded types. Finally it continues, or on error ends and
 * propagates to the parent.
 */
package com.zenretor.product.activities.script;

import com.zenretor.model.Organization;
import com.zenretor.model.events.JavaScriptEvent;
import com.zenretor.model.events.ServiceNotConfiguredEvent;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.workflow.api.model.TypedValue;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Script;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.HashMap;
import java.util.Map;

public class ScriptTaskImpl extends AbstractActivityType<ScriptTask> {
  public ScriptImpl script;
  /**
   * Keyed by data type class, so mapped variables whose types share a class keep only the type
   * seen last.
   */
  Map<Class<? extends DataType>, DataTypeImpl> variableTypes = new HashMap<>();


  public ScriptTaskImpl() {
    super(ScriptTask.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, ScriptTask scriptTask, WorkflowParser parser) {
    super.parse(activityImpl, scriptTask, parser);

    Script script = scriptTask.getScript();
    if (script != null && resolve(ScriptService.class).isProperlyConfigured()) {
      try {
        this.script = resolve(ScriptService.class).compile(script, parser);
      }
      catch (Exception e) {
        // A compile failure becomes a parser warning and leaves the script null, so execute just
        // moves onwards.
        parser.addWarning("Invalid script '%s' : %s", script, e.getMessage());
      }
    }

    // fill the variableTypes map that will be later used for type validation
    if (this.script!=null && this.script.mappings!=null) {
      for (String scriptVariableName: this.script.mappings.keySet()) {
        String variableId = this.script.mappings.get(scriptVariableName);
        VariableImpl variable = activityImpl.findVariableByIdRecursive(variableId);
        if (variable != null && variable.type != null) {
          variableTypes.put(variable.type.getDataType().getClass(), variable.type);
        }
      }
    }
  }

  @Override
  public void execute(ActivityInstanceImpl execution) {
    if (!resolve(ScriptService.class).isProperlyConfigured()) {
      // An unconfigured service is recorded as an event, and the activity ends without calling
      // onwards, whether or not a script was parsed.
      ServiceNotConfiguredEvent event = new ServiceNotConfiguredEvent(execution, "script", resolve(ScriptService.class).getName());
      resolve(EventStore.class).insert(event);
      execution.endAndPropagateToParent();
      return;
    }

    if (script == null) {
      execution.onwards();
      return;
    }

    RequestContext requestContext = RequestContext.current();
    Organization organization = requestContext.getAuthenticatedOrganization();
    ScriptResult scriptResult = script.run(execution, organization);
    Map<String, TypedValue> updates = (scriptResult!=null ? scriptResult.getVariableUpdates() : null);
    if (updates!=null && script.mappings !=null) {
      for (String scriptVariableName: updates.keySet()) {
        TypedValue typedValue = updates.get(scriptVariableName);
        if (script.mappings.containsKey(scriptVariableName)) {
          String variableId = script.mappings.get(scriptVariableName);
          // Values are written before the log below validates them, so validation only marks
          // errors in the log and does not block the update.
          execution.setVariableValue(variableId, typedValue.getValue());
        }
        // updates of script variables without a mapping are simply ignored
      }
    }

    JavaScriptEvent event = new JavaScriptEvent(execution);
    event.error = scriptResult.hasError();
    event.logs = scriptResult.getLog();
    if (scriptResult.hasError()) {
      event.logs += "Failed to parse script result: " + scriptResult.getError() + "\n";
    }
    event.logs += variableUpdatesLog(execution, scriptResult.getVariableUpdates());
    resolve(EventStore.class).insert(event);

    if (!scriptResult.hasError()) {
      execution.onwards();
    } else {
      // An error result ends the activity and propagates to its parent instead of calling onwards.
      execution.endAndPropagateToParent();
    }
  }

  private String variableUpdatesLog(ActivityInstanceImpl execution, Map<String, TypedValue> variableUpdates) {
    if (variableUpdates == null || variableUpdates.isEmpty()) {
      return "";
    }
    StringBuilder result = new StringBuilder("Variable updates:\n");
    for (String scriptVariableName: variableUpdates.keySet()) {
      TypedValue typedValue = variableUpdates.get(scriptVariableName);
      // The type is found by the class of the returned value's data type; a null value or an
      // unregistered class skips validation, so total=5 with no matching type logs as "  total=5".
      DataTypeImpl variableType = variableTypes.get(typedValue.getDataType().getClass());
      Object value = typedValue.getValue();
      String errorMessage = (value != null && variableType != null) // null values are always allowed
        ? variableType.validateInternalValue(value)
        : null;
      if (errorMessage == null) {
        result.append(String.format("  %s=%s\n", scriptVariableName, value));
      } else {
        result.append(String.format("  Error updating %s=%s: %s\n", scriptVariableName, typedValue!=null ? value : "null", errorMessage));
      }
    }
    return result.toString();
  }

  @Override
  public boolean isAsync(ActivityInstanceImpl execution) {
    return true;
  }
}
