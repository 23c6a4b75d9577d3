package com.zenretor.workflow.api.model;

import com.zenretor.workflow.api.bpmn.BpmnReadable;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWritable;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.workflow.Binding;

import org.joda.time.LocalDateTime;

/**
 * A time relative to a base time, e.g. a due date 2 days after a task is created. The base is
 * the value of the base binding, or the current time when there is no base binding. Subclasses
 * are stored under their {@link com.zenretor.workflow.api.json.TypeName}; stored data also holds
 * their class names.
 */
public abstract class RelativeTime implements BpmnReadable, BpmnWritable {

  protected Binding<LocalDateTime> base;

  /** A time the given number of minutes after the base. */
  public static RelativeTime minutes(int minutes) {
    return new AfterRelativeTime(minutes, AfterRelativeTime.MINUTES);
  }

  public Binding getBase() {
    return base;
  }

  @SuppressWarnings("unchecked")
  public void setBase(Binding base) {
    this.base = base;
  }

  /** Returns the time relative to the given base time. */
  public abstract LocalDateTime resolve(LocalDateTime base);

  @Override
  public void readBpmn(BpmnReader r) {
    base = r.readBinding("base", LocalDateTime.class);
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    if (base != null) {
      w.writeBinding("base", base);
    }
  }
}
