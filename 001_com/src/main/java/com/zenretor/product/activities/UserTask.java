package com.zenretor.product.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.checker.Checkable;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.Form;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.workflow.Activity;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * Workflow model for a task that a person does: the workflow waits until the task is completed.
 * The task goes to the assignee, or else to the candidate users and groups; it may have a form,
 * a due date, reminders and an escalation to other users and groups.
 */
@TypeName("userTask")
@BpmnElement("userTask")
public class UserTask extends Activity implements FeatureComponent, Checkable {

  /** Text template for the name of the task; without it the task gets the activity's name. */
  protected String taskName;
  protected Form form;
  /** Usually an expression on a user variable, the role that does the task. */
  protected Binding<ObjectId> assigneeId;
  protected List<Binding<ObjectId>> candidateIds;
  protected List<Binding<ObjectId>> candidateGroupIds;
  protected RelativeTime dueDate;
  /** When the first reminder goes out; reminderRepeat is the time between the next ones. */
  protected RelativeTime reminder;
  protected RelativeTime reminderRepeat;
  /** When an open task goes to the escalation users and groups. */
  protected RelativeTime escalate;
  protected List<Binding<ObjectId>> escalateToIds;
  protected List<Binding<ObjectId>> escalateToGroupIds;

  @Override
  public String getFeature() {
    return "Activity.UserTask";
  }

  public Form getForm() {
    return form;
  }

  public Binding<ObjectId> getAssigneeId() {
    return assigneeId;
  }

  /** Assigns the task to the user in the given variable, e.g. the role of a lane. */
  public UserTask assigneeExpression(String assigneeExpression) {
    this.assigneeId = new Binding<ObjectId>().expression(assigneeExpression);
    return this;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    taskName = ctx.checkTextTemplate(taskName);
    if (form != null) {
      form.checkReferences(ctx);
    }
    assigneeId = ctx.checkTypedBinding(UserIdType.INSTANCE, assigneeId);
    candidateIds = ctx.checkTypedBindings(UserIdType.INSTANCE, candidateIds);
    candidateGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, candidateGroupIds);
    escalateToIds = ctx.checkTypedBindings(UserIdType.INSTANCE, escalateToIds);
    escalateToGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, escalateToGroupIds);
    dueDate = ctx.checkRelativeTime(dueDate);
    reminder = ctx.checkRelativeTime(reminder);
    reminderRepeat = ctx.checkRelativeTime(reminderRepeat);
    escalate = ctx.checkRelativeTime(escalate);
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }

  /**
   * The settings are read from the extension elements; the form has no BPMN form and is kept as
   * JSON. A missing element leaves the setting unchanged.
   */
  @Override
  public void readBpmn(BpmnReader r) {
    super.readBpmn(r);
    r.startExtensionElements();
    String taskNameText = r.readTextZenretor("taskName");
    if (taskNameText != null) {
      taskName = taskNameText;
    }
    Binding<Form> formBinding = r.readBinding("form", Form.class);
    if (formBinding != null && formBinding.getValue() != null) {
      form = formBinding.getValue();
    }
    Binding<ObjectId> assigneeBinding = r.readBinding("assigneeId", ObjectId.class);
    if (assigneeBinding != null) {
      assigneeId = assigneeBinding;
    }
    candidateIds = readObjectIdBindings(r, "candidateId", candidateIds);
    candidateGroupIds = readObjectIdBindings(r, "candidateGroupId", candidateGroupIds);
    escalateToIds = readObjectIdBindings(r, "escalateToId", escalateToIds);
    escalateToGroupIds = readObjectIdBindings(r, "escalateToGroupId", escalateToGroupIds);
    dueDate = readRelativeTime(r, "dueDate", dueDate);
    reminder = readRelativeTime(r, "reminder", reminder);
    reminderRepeat = readRelativeTime(r, "reminderRepeat", reminderRepeat);
    escalate = readRelativeTime(r, "escalate", escalate);
    r.endExtensionElements();
  }

  /** Id values without type come back from BPMN as text, so they are turned into ObjectIds. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static List<Binding<ObjectId>> readObjectIdBindings(BpmnReader r, String localPart, List<Binding<ObjectId>> current) {
    List<Binding<ObjectId>> bindings = r.readBindings(localPart);
    if (bindings == null || bindings.isEmpty()) {
      return current;
    }
    for (Binding binding : bindings) {
      if (binding.getValue() != null) {
        binding.setValue(MongoHelper.toObjectId(binding.getValue()));
      }
    }
    return bindings;
  }

  private static RelativeTime readRelativeTime(BpmnReader r, String localPart, RelativeTime current) {
    RelativeTime relativeTime = r.readRelativeTimeZenretor(localPart);
    return relativeTime != null ? relativeTime : current;
  }

  @Override
  public void writeBpmn(BpmnWriter w) {
    super.writeBpmn(w);
    w.startExtensionElements();
    w.writeCDataTextZenretor("taskName", taskName);
    if (form != null) {
      w.writeBinding("form", new Binding<Form>().value(form));
    }
    w.writeBinding("assigneeId", assigneeId);
    w.writeBindings("candidateId", candidateIds);
    w.writeBindings("candidateGroupId", candidateGroupIds);
    w.writeBindings("escalateToId", escalateToIds);
    w.writeBindings("escalateToGroupId", escalateToGroupIds);
    w.writeRelativeTimeZenretor("dueDate", dueDate);
    w.writeRelativeTimeZenretor("reminder", reminder);
    w.writeRelativeTimeZenretor("reminderRepeat", reminderRepeat);
    w.writeRelativeTimeZenretor("escalate", escalate);
    w.endExtensionElements();
  }
}
