package com.zenretor.workflow.impl.activity.types;

import com.zenretor.workflow.api.activities.ParallelGateway;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Each path that arrives waits in an activity instance of the gateway. When there is one for every
 * incoming transition, the others end and the last one takes all outgoing transitions.
 */
public class ParallelGatewayImpl extends AbstractActivityType<ParallelGateway> {

  /** The number of transitions that arrive in the gateway. */
  protected long incomingTransitions;

  public ParallelGatewayImpl() {
    super(ParallelGateway.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, ParallelGateway activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    incomingTransitions = (activityImpl.parent != null ? activityImpl.parent.activities : activityImpl.workflow.activities).values().stream()
      .filter(from -> from.outgoingTransitions != null)
      .flatMap(from -> from.outgoingTransitions.stream())
      .filter(transition -> transition.to == activityImpl)
      .count();
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    List<ActivityInstanceImpl> arrived = activityInstance.parent.activityInstances.stream()
      .filter(other -> !other.isEnded() && other.activityId.equals(activityInstance.activityId))
      .collect(Collectors.toList());
    if (arrived.size() < incomingTransitions) {
      return;
    }
    for (ActivityInstanceImpl other : arrived) {
      if (other != activityInstance) {
        other.endAndPropagateToParent();
      }
    }
    activityInstance.onwards();
  }
}
