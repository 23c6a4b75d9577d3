package com.zenretor.workflow.impl.activity;

import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime behaviour of one kind of activity. The parser creates one instance per parsed activity
 * with the no-argument constructor of the class named like the API class plus "Impl", so
 * implementations may keep what they parse in fields.
 */
public abstract class AbstractActivityType<T extends Activity> {

  public static final Logger log = LoggerFactory.getLogger(AbstractActivityType.class);

  public Class<T> activityApiClass;
  public T activity;
  public Dependencies dependencies;

  public AbstractActivityType(Class<T> activityApiClass) {
    this.activityApiClass = activityApiClass;
  }

  /** Keeps the API activity; implementations parse their own settings after calling this. */
  public void parse(ActivityImpl activityImpl, T activity, WorkflowParser parser) {
    this.activity = activity;
    this.dependencies = parser.dependencies;
  }

  /**
   * Does the work of the activity, then calls onwards() or endAndPropagateToParent() on the
   * activity instance, or neither to wait for a message.
   */
  public abstract void execute(ActivityInstanceImpl activityInstance);

  /** True to execute outside the request that reached the activity. */
  public boolean isAsync(ActivityInstanceImpl activityInstance) {
    return false;
  }

  /** Continues a waiting activity instance along its outgoing transitions. */
  public void message(ActivityInstanceImpl activityInstance, Message message) {
    activityInstance.onwards();
  }

  /** A workflow instance that the activity instance started has ended, so it moves on. */
  public void calledWorkflowInstanceEnded(ActivityInstanceImpl callingActivityInstance, WorkflowInstanceImpl calledWorkflowInstance) {
    callingActivityInstance.onwards();
  }

  public T getActivity() {
    return activity;
  }

  /** The activity's output keys mapped to the ids of the variables that receive them. */
  public Map<String,String> getOutputs() {
    return activity != null ? activity.getOutputs() : null;
  }

  public <S> S resolve(Class<S> type) {
    return dependencies.get(type);
  }
}
