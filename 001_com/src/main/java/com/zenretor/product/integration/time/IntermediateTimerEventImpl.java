/*
 * Runtime behaviour of the intermediate timer. parse converts the model's relative time into a
 * RelativeTimeImpl and keeps the element name. execute resolves that time against the activity
 * instance and either schedules a wake-up job or moves on at once. message handles the wake-up
 * sent by that job. The two fields are set on this type object by parse, so parse must run before
 * execute or message.
 */
package com.zenretor.product.integration.time;

import com.zenretor.model.Event;
import com.zenretor.model.events.IntermediateTimerContinueEvent;
import com.zenretor.model.events.IntermediateTimerScheduleEvent;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.workflow.api.model.Message;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.RelativeTimeImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.joda.time.LocalDateTime;

public class IntermediateTimerEventImpl extends AbstractActivityType<IntermediateTimerEvent> {

  RelativeTimeImpl executionTime;
  private String timerName;

  public IntermediateTimerEventImpl() {
    super(IntermediateTimerEvent.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, IntermediateTimerEvent intermediateTimerEvent, WorkflowParser parser) {
    super.parse(activityImpl, intermediateTimerEvent, parser);
    executionTime = parser.parseRelativeTime(intermediateTimerEvent.getExecutionTime());
    timerName = intermediateTimerEvent.getName();
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    // One null check covers both a missing configured time and a resolve call that yields null;
    // either way the activity does not wait.
    LocalDateTime absoluteExecutionTime = executionTime != null ? executionTime.resolve(activityInstance) : null;
    if (absoluteExecutionTime != null) {
      // A schedule event is recorded before the job is stored; the job later sends a message back
      // to this activity instance, which arrives in message below.
      Event event = new IntermediateTimerScheduleEvent(activityInstance, timerName, absoluteExecutionTime);
      resolve(EventStore.class).insert(event);
      // insertIfMissing is used for the job, while the event above is always inserted.
      resolve(JobStore.class).insertIfMissing(new IntermediateTimerExecutionJob(dependencies, activityInstance, absoluteExecutionTime));
    } else {
      // proceed with the next activity
      activityInstance.onwards();
    }
  }
  
  @Override
  public void message(ActivityInstanceImpl activityInstance, Message message) {
    // Records a continue event with the timer name, then hands the message to the base handling.
    Event event = new IntermediateTimerContinueEvent(activityInstance, timerName);
    resolve(EventStore.class).insert(event);
    super.message(activityInstance, message);
  }
}
