/*
 * Base class for events raised by workflow activity instances. A constructor derives the
 * organization id from the workflow instance, the case from the activity instance when none is
 * given, the activity instance id and the current time. Subclasses add their own fields. Links and
 * logs accumulate through add methods, each of which creates its field on first use.
 */
package com.zenretor.model.events;

import com.zenretor.model.Event;
import com.zenretor.model.Link;
import com.zenretor.model.Organization;
import com.zenretor.product.task.Case;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.List;

@TypeName("prc")
public class ProcessEvent extends Event {

  public String activityInstanceId;
  public String activityName;
  /**
   * Boxed so that null can mean "not set".
   */
  public Boolean error;
  public List<Link> links;
  /**
   * A newline-terminated log text built up by addLog.
   */
  public String logs;

  /**
   * No-argument constructor, as used for deserialization and by subclasses.
   */
  public ProcessEvent() { }

  public ProcessEvent(ActivityInstanceImpl activityInstance) {
    // Looks up the case of the activity instance and delegates to the two-argument constructor.
    this(activityInstance, Case.getCase(activityInstance));
  }

  public ProcessEvent(ActivityInstanceImpl activityInstance, Case caze) {
    this.organizationId = Organization.getOrganizationIdObjectId(activityInstance.workflowInstance);
    // A null case leaves the case id null, so no exception is thrown.
    this.caseId = caze != null ? caze.getId() : null;
    this.activityInstanceId = activityInstance.id;
    this.time = Time.now();
  }

  public ProcessEvent activityName(String activityName) {
    this.activityName = activityName;
    return this;
  }

  public ProcessEvent error(Boolean error) {
    this.error = error;
    return this;
  }

  /**
   * Returns the Event type, so calls chained after it lose the ProcessEvent methods.
   */
  public Event links(List<Link> links) {
    this.links = links;
    return this;
  }

  public void addLink(Link link) {
    // The list is created on the first add, so an event without links keeps a null field.
    if (links==null) {
      links = new ArrayList<>();
    }
    links.add(link);
  }

  public ProcessEvent link(Link link) {
    addLink(link);
    return this;
  }

  public ProcessEvent logs(String logs) {
    this.logs = logs;
    return this;
  }

  public void addLog(String msg) {
    // Null messages are ignored. Each added message ends with a newline, so adding "a" then "b"
    // gives "a\nb\n".
    if (msg != null) {
      if (logs != null) {
        logs += msg;
      } else {
        logs = msg;
      }
      logs += "\n";
    }
  }

}
