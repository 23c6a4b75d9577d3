package com.zenretor.workflow.impl.workflowinstance;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflow.WorkflowImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime state shared by workflow instances and activity instances: start and end, the activity
 * instances started inside and the variable values kept on this level.
 */
public abstract class ScopeInstanceImpl extends BaseInstanceImpl {

  private static final Logger log = LoggerFactory.getLogger(ScopeInstanceImpl.class);

  /** The expression keyword for the case of the workflow instance; its id is the instance id. */
  public static final String CASE_VARIABLE_ID = "case";

  public LocalDateTime start;
  public LocalDateTime end;
  public String endState;
  /** Milliseconds from start to end. */
  public Long duration;

  public List<ActivityInstanceImpl> activityInstances;
  public List<VariableInstanceImpl> variableInstances;

  @JsonIgnore
  public Map<String,VariableInstanceImpl> variableInstancesMap;
  @JsonIgnore
  public ScopeInstanceImpl parent;
  @JsonIgnore
  public WorkflowImpl workflow;
  @JsonIgnore
  public Dependencies dependencies;

  public abstract WorkflowInstanceImpl getWorkflowInstance();

  public WorkflowImpl getWorkflow() {
    return workflow;
  }

  /** The activities that start when this scope starts. */
  protected abstract List<ActivityImpl> getStartActivities();

  /** The activities declared on this level, by id. */
  protected abstract Map<String,ActivityImpl> getScopeActivities();

  /** The variables declared on this level. */
  protected abstract Map<String,VariableImpl> getVariables();

  /** Called when the last open activity instance inside this scope has ended. */
  protected abstract void activityInstancesEnded();

  public boolean isEnded() {
    return end != null;
  }

  public void setEnd(LocalDateTime end) {
    this.end = end;
    if (start != null && end != null) {
      this.duration = end.toDateTime().getMillis() - start.toDateTime().getMillis();
    }
  }

  /**
   * Creates the declared variables with their default values, then starts the activities without
   * incoming transitions. A scope without activities ends right away.
   */
  public void startScope() {
    createVariableInstances();
    List<ActivityImpl> startActivities = getStartActivities();
    if (startActivities == null || startActivities.isEmpty()) {
      activityInstancesEnded();
      return;
    }
    for (ActivityImpl startActivity : startActivities) {
      ActivityInstanceImpl activityInstance = createActivityInstance(startActivity);
      addActivityInstance(activityInstance);
      activityInstance.start();
    }
  }

  /** Gives every declared variable without an instance one with its default value. */
  protected void createVariableInstances() {
    Map<String,VariableImpl> variables = getVariables();
    if (variables != null) {
      for (VariableImpl variable : variables.values()) {
        if (findLocalVariableInstance(variable.id) == null) {
          Object defaultValue = variable.variable != null ? variable.variable.getDefaultValue() : null;
          addVariableInstance(createVariableInstance(variable, defaultValue));
        }
      }
    }
  }

  /** A new activity instance of this scope; it is not yet part of the scope. */
  protected ActivityInstanceImpl createActivityInstance(ActivityImpl activity) {
    ActivityInstanceImpl activityInstance = new ActivityInstanceImpl();
    activityInstance.id = new ObjectId().toString();
    activityInstance.activityId = activity.id;
    activityInstance.activity = activity;
    activityInstance.parent = this;
    activityInstance.workflowInstance = getWorkflowInstance();
    activityInstance.workflow = workflow;
    activityInstance.dependencies = dependencies;
    return activityInstance;
  }

  protected void addActivityInstance(ActivityInstanceImpl activityInstance) {
    if (activityInstances == null) {
      activityInstances = new ArrayList<>();
    }
    activityInstances.add(activityInstance);
  }

  public boolean hasOpenActivityInstances() {
    if (activityInstances != null) {
      for (ActivityInstanceImpl activityInstance : activityInstances) {
        if (!activityInstance.isEnded()) {
          return true;
        }
      }
    }
    return false;
  }

  /** Ends this scope when none of its activity instances is open any more. */
  protected void checkActivityInstancesEnded() {
    if (!isEnded() && !hasOpenActivityInstances()) {
      activityInstancesEnded();
    }
  }

  /** Searches this scope and all nested activity instances. */
  public ActivityInstanceImpl findActivityInstance(String activityInstanceId) {
    if (activityInstanceId != null && activityInstances != null) {
      for (ActivityInstanceImpl activityInstance : activityInstances) {
        if (activityInstanceId.equals(activityInstance.id)) {
          return activityInstance;
        }
        ActivityInstanceImpl nested = activityInstance.findActivityInstance(activityInstanceId);
        if (nested != null) {
          return nested;
        }
      }
    }
    return null;
  }

  protected VariableInstanceImpl createVariableInstance(VariableImpl variable, Object value) {
    VariableInstanceImpl variableInstance = new VariableInstanceImpl();
    variableInstance.variableId = variable.id;
    variableInstance.variable = variable;
    variableInstance.type = variable.type;
    variableInstance.value = value;
    return variableInstance;
  }

  protected void addVariableInstance(VariableInstanceImpl variableInstance) {
    if (variableInstances == null) {
      variableInstances = new ArrayList<>();
    }
    variableInstances.add(variableInstance);
    if (variableInstancesMap == null) {
      variableInstancesMap = new HashMap<>();
    }
    variableInstancesMap.put(variableInstance.variableId, variableInstance);
  }

  protected VariableInstanceImpl findLocalVariableInstance(String variableId) {
    return variableInstancesMap != null ? variableInstancesMap.get(variableId) : null;
  }

  /** Looks on this level, then in the enclosing scopes. */
  public VariableInstanceImpl findVariableInstance(String variableId) {
    VariableInstanceImpl variableInstance = findLocalVariableInstance(variableId);
    if (variableInstance != null) {
      return variableInstance;
    }
    return parent != null ? parent.findVariableInstance(variableId) : null;
  }

  /** The declaration of a variable visible in this scope, or null. */
  public VariableImpl findVariable(String variableId) {
    VariableInstanceImpl variableInstance = findVariableInstance(variableId);
    if (variableInstance != null && variableInstance.variable != null) {
      return variableInstance.variable;
    }
    for (ScopeInstanceImpl scope = this; scope != null; scope = scope.parent) {
      Map<String,VariableImpl> variables = scope.getVariables();
      if (variables != null && variables.containsKey(variableId)) {
        return variables.get(variableId);
      }
    }
    return null;
  }

  /**
   * Sets the value on the scope that has the variable. A declared variable without an instance
   * gets one on the level that declares it; unknown variable ids are ignored.
   */
  public void setVariableValue(String variableId, Object value) {
    VariableInstanceImpl variableInstance = findVariableInstance(variableId);
    if (variableInstance != null) {
      variableInstance.setValue(value);
      return;
    }
    for (ScopeInstanceImpl scope = this; scope != null; scope = scope.parent) {
      Map<String,VariableImpl> variables = scope.getVariables();
      if (variables != null && variables.containsKey(variableId)) {
        scope.addVariableInstance(createVariableInstance(variables.get(variableId), value));
        return;
      }
    }
    log.warn("Value for unknown variable '" + variableId + "' ignored in workflow instance " + getWorkflowInstance());
  }

  /**
   * The value of the expression with its type, following the fields one by one. Null when the
   * variable is unknown or a value on the way is null.
   */
  public TypedValueImpl getTypedValue(ExpressionImpl expression) {
    if (expression == null || expression.variableId == null) {
      return null;
    }
    TypedValueImpl typedValue;
    VariableInstanceImpl variableInstance = findVariableInstance(expression.variableId);
    if (variableInstance != null) {
      typedValue = new TypedValueImpl(variableInstance.type, variableInstance.value);
    } else if (CASE_VARIABLE_ID.equals(expression.variableId) && getWorkflowInstance().id != null) {
      typedValue = new TypedValueImpl(expression.variableType, new ObjectId(getWorkflowInstance().id.getInternal()));
    } else {
      return null;
    }
    if (expression.fieldKeys != null) {
      for (String fieldKey : expression.fieldKeys) {
        if (typedValue == null || typedValue.type == null || typedValue.value == null) {
          return null;
        }
        typedValue = typedValue.type.dereference(typedValue.value, fieldKey, getWorkflowInstance());
      }
    }
    return typedValue;
  }

  public Object getValue(ExpressionImpl expression) {
    TypedValueImpl typedValue = getTypedValue(expression);
    return typedValue != null ? typedValue.value : null;
  }

  /**
   * The fixed value if there is one, else the value of the expression, else the resolved
   * template text.
   */
  public TypedValueImpl getTypedValue(BindingImpl<?> binding) {
    if (binding == null) {
      return null;
    }
    if (binding.value != null) {
      return new TypedValueImpl(binding.type, binding.value);
    }
    if (binding.expression != null) {
      return getTypedValue(binding.expression);
    }
    if (binding.template != null) {
      return new TypedValueImpl(binding.type, binding.template.resolve(this));
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getValue(BindingImpl<T> binding) {
    TypedValueImpl typedValue = getTypedValue(binding);
    return typedValue != null ? (T) typedValue.value : null;
  }

  /**
   * The values of all bindings, without nulls. A binding whose value is a collection adds its
   * elements, so a list variable can fill a list input.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getValues(List<BindingImpl<T>> bindings) {
    List<T> values = new ArrayList<>();
    if (bindings != null) {
      for (BindingImpl<T> binding : bindings) {
        Object value = getValue(binding);
        if (value instanceof Collection) {
          for (Object element : (Collection<Object>) value) {
            if (element != null) {
              values.add((T) element);
            }
          }
        } else if (value != null) {
          values.add((T) value);
        }
      }
    }
    return values;
  }

  /**
   * Sets the links that are not stored (parents, definitions, dependencies) after this scope was
   * loaded.
   */
  protected void resolveReferences(ScopeInstanceImpl parent, WorkflowImpl workflow, Dependencies dependencies) {
    this.parent = parent;
    this.workflow = workflow;
    this.dependencies = dependencies;
    variableInstancesMap = null;
    List<VariableInstanceImpl> loadedVariableInstances = variableInstances;
    variableInstances = null;
    if (loadedVariableInstances != null) {
      Map<String,VariableImpl> variables = getVariables();
      for (VariableInstanceImpl variableInstance : loadedVariableInstances) {
        variableInstance.variable = variables != null ? variables.get(variableInstance.variableId) : null;
        variableInstance.type = variableInstance.variable != null ? variableInstance.variable.type : null;
        addVariableInstance(variableInstance);
      }
    }
    if (activityInstances != null) {
      for (ActivityInstanceImpl activityInstance : activityInstances) {
        activityInstance.resolveReferences(this, workflow, dependencies);
      }
    }
  }

  protected void setStartNow() {
    start = Time.now();
  }
}
