package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import org.joda.time.LocalDateTime;

/**
 * A parsed relative time: a duration after (or before) a base time. Without a base binding the
 * base is the moment of resolving.
 */
public class RelativeTimeImpl {

  public RelativeTime relativeTime;
  public BindingImpl<LocalDateTime> base;

  /**
   * The absolute time for the activity instance, or null when the base binding has no value.
   */
  public LocalDateTime resolve(ActivityInstanceImpl activityInstance) {
    LocalDateTime baseTime = Time.now();
    if (base != null) {
      Object baseValue = activityInstance.getValue(base);
      if (!(baseValue instanceof LocalDateTime)) {
        return null;
      }
      baseTime = (LocalDateTime) baseValue;
    }
    return relativeTime.resolve(baseTime);
  }
}
