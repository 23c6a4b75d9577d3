package com.zenretor.product.activities;

import com.zenretor.business.Identities;
import com.zenretor.mail.Notifications;
import com.zenretor.model.Event;
import com.zenretor.model.Organization;
import com.zenretor.model.events.TaskCreateEvent;
import com.zenretor.model.timer.jobs.UserTaskEscalateJob;
import com.zenretor.model.timer.jobs.UserTaskReminderJob;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.JobStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.form.FormBindings;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.util.Time;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflow.RelativeTimeImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * Runtime side of UserTask: creates the task of the case, assigns it, schedules its reminders and
 * escalation, and then waits. The engine's message that the task was completed moves the activity
 * instance on.
 */
public class UserTaskImpl extends AbstractActivityType<UserTask> {

  /** Null when the user task has no form. */
  public FormBindings formBindings;

  protected TextTemplate taskName;
  protected BindingImpl<ObjectId> assigneeId;
  /** The user variable the assignee comes from; assigning the task sets it. */
  protected String roleVariableId;
  protected List<BindingImpl<ObjectId>> candidateIds;
  protected List<BindingImpl<ObjectId>> candidateGroupIds;
  protected RelativeTimeImpl dueDate;
  protected RelativeTimeImpl reminder;
  protected RelativeTime reminderRepeat;
  protected RelativeTimeImpl escalate;
  protected List<BindingImpl<ObjectId>> escalateToIds;
  protected List<BindingImpl<ObjectId>> escalateToGroupIds;
  protected String processName;

  public UserTaskImpl() {
    super(UserTask.class);
  }

  @Override
  public void parse(ActivityImpl activityImpl, UserTask userTask, WorkflowParser parser) {
    super.parse(activityImpl, userTask, parser);
    this.taskName = parser.parseTextTemplate(userTask.taskName, Hint.SHORT);
    this.assigneeId = parser.parseBinding(userTask.assigneeId, "assigneeId");
    // Only a whole user variable is a role; an expression into a field of a value is not.
    if (assigneeId != null && assigneeId.expression != null && assigneeId.expression.fieldKeys == null) {
      this.roleVariableId = assigneeId.expression.variableId;
    }
    this.candidateIds = parser.parseBindings(userTask.candidateIds, "candidateIds");
    this.candidateGroupIds = parser.parseBindings(userTask.candidateGroupIds, "candidateGroupIds");
    this.dueDate = parser.parseRelativeTime(userTask.dueDate);
    this.reminder = parser.parseRelativeTime(userTask.reminder);
    this.reminderRepeat = userTask.reminderRepeat;
    this.escalate = parser.parseRelativeTime(userTask.escalate);
    this.escalateToIds = parser.parseBindings(userTask.escalateToIds, "escalateToIds");
    this.escalateToGroupIds = parser.parseBindings(userTask.escalateToGroupIds, "escalateToGroupIds");
    if (userTask.getForm() != null) {
      this.formBindings = new FormBindings(userTask.getForm(), parser);
    }
    this.processName = activityImpl.workflow != null && activityImpl.workflow.workflow != null ? activityImpl.workflow.workflow.getName() : null;
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    Case caze = getCase(activityInstance);
    ObjectId organizationId = caze != null ? caze.getOrganizationId() : Organization.getOrganizationIdObjectId(activityInstance.workflowInstance);

    Task task = new Task();
    task.setId(new ObjectId());
    task.setOrganizationId(organizationId);
    String name = taskName != null ? taskName.resolve(activityInstance) : null;
    task.name(StringUtil.isNotNullOrWhitespace(name) ? name : activity.getName());
    task.setCreateTime(Time.now());
    task.setCaseId(caze != null ? caze.getId() : null);
    task.setActivityId(activityInstance.activityId);
    task.setActivityInstanceId(activityInstance.id);
    // The task continues the workflow instance when it is completed.
    task.setActivityInstanceMessage(true);
    task.setWorkflowInstanceId(activityInstance.workflowInstance.id);
    task.setWorkflowId(activityInstance.workflow.id);
    task.setSourceWorkflowId(activityInstance.workflow.sourceWorkflowId);
    task.setRoleVariableId(roleVariableId);
    if (formBindings != null) {
      task.setForm(true);
    }
    if (dueDate != null) {
      task.dueDate(dueDate.resolve(activityInstance));
    }
    assign(task, activityInstance);

    // Like tasks created by hand, the task gets a copy of the case's access list in which the
    // assignee and the candidates can view it.
    if (caze != null && caze.getAccess() != null) {
      AccessControlList access = caze.getAccess().copy();
      for (AccessIdentity accessIdentity : task.getImplicitAccessIdentities()) {
        access.inheritedPermission(accessIdentity, "implicitView", task.getId());
      }
      task.setAccess(access);
    }

    resolve(TaskStore.class).insert(task);
    Event taskCreateEvent = TaskCreateEvent.create(task);
    if (caze != null) {
      CaseStore caseStore = resolve(CaseStore.class);
      caseStore.addTask(caze.getId(), task.getId());
      caze.addTaskId(task.getId());
      if (task.getAccess() != null) {
        Set<AccessIdentity> accessIdentities = task.getImplicitAccessIdentities();
        for (AccessIdentity accessIdentity : accessIdentities) {
          caseStore.updateAddImplicitViewAccess(organizationId, caze.getId(), accessIdentity, task.getId());
        }
      }
      if (task.getAssigneeId() != null) {
        caseStore.addParticipant(caze.getId(), new Participant().id(task.getAssigneeId()).event(taskCreateEvent.strip()));
      }
    }
    resolve(EventStore.class).insert(taskCreateEvent);

    Organization organization = organizationId != null ? resolve(OrganizationStore.class).findById(organizationId) : null;
    if (caze != null && organization != null) {
      // No actor: the workflow created the task, so nobody is left out of the notification.
      resolve(Notifications.class).sendNewTaskAssignmentNotification(caze, task, organization, null);
    }
    scheduleJobs(task, caze, activityInstance);
    // The activity instance waits for the message that the task was completed.
  }

  /**
   * The assignee binding wins. Without an assignee the task goes to the candidates; a single
   * candidate user without candidate groups becomes the assignee instead. An assignee found that
   * way also fills the empty role variable, so the next tasks of the role go to the same user.
   */
  protected void assign(Task task, ActivityInstanceImpl activityInstance) {
    TypedValueImpl assigneeValue = activityInstance.getTypedValue(assigneeId);
    ObjectId assignee = assigneeValue != null ? MongoHelper.toObjectId(assigneeValue.value) : null;
    if (assignee != null) {
      task.assigneeId(assignee);
      return;
    }
    List<ObjectId> candidateUserIds = toObjectIds(activityInstance.getValues(candidateIds));
    List<ObjectId> candidateGroups = toObjectIds(activityInstance.getValues(candidateGroupIds));
    if (candidateGroups.isEmpty() && !candidateUserIds.isEmpty() && !Identities.hasMoreThanOneDistinctIdentity(candidateUserIds)) {
      task.assigneeId(candidateUserIds.get(0));
      if (roleVariableId != null) {
        activityInstance.setVariableValue(roleVariableId, task.getAssigneeId());
      }
      return;
    }
    task.setCandidateIds(candidateUserIds.isEmpty() ? null : candidateUserIds);
    task.setCandidateGroupIds(candidateGroups.isEmpty() ? null : candidateGroups);
  }

  /**
   * Reminders and escalation are jobs for the task. They need the case and the source workflow,
   * whose owner is the fallback recipient.
   */
  protected void scheduleJobs(Task task, Case caze, ActivityInstanceImpl activityInstance) {
    if (caze == null || task.getSourceWorkflowId() == null) {
      return;
    }
    JobStore jobStore = resolve(JobStore.class);
    LocalDateTime reminderTime = reminder != null ? reminder.resolve(activityInstance) : null;
    if (reminderTime != null) {
      jobStore.insert(new UserTaskReminderJob(dependencies, task, caze, reminderTime, reminderRepeat, processName));
    }
    LocalDateTime escalationTime = escalate != null ? escalate.resolve(activityInstance) : null;
    if (escalationTime != null) {
      List<ObjectId> escalateTo = toObjectIds(activityInstance.getValues(escalateToIds));
      List<ObjectId> escalateToGroups = toObjectIds(activityInstance.getValues(escalateToGroupIds));
      jobStore.insert(new UserTaskEscalateJob(dependencies, task, caze, escalationTime,
        escalateTo.isEmpty() ? null : escalateTo, escalateToGroups.isEmpty() ? null : escalateToGroups, processName));
    }
  }

  /**
   * The case is handed to the workflow instance as transient data; when it isn't there, e.g. when
   * the instance continues later, it is loaded and handed on.
   */
  protected Case getCase(ActivityInstanceImpl activityInstance) {
    Case caze = Case.getCase(activityInstance);
    if (caze == null) {
      caze = resolve(CaseStore.class).find(activityInstance.workflowInstance.id);
      if (caze != null) {
        activityInstance.workflowInstance.setTransientProperty(Case.TRANSIENT_KEY_CASE, caze);
      }
    }
    return caze;
  }

  /** Ids may come as text from variables without type; other values are left out. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  private static List<ObjectId> toObjectIds(List values) {
    List<ObjectId> ids = new ArrayList<>();
    for (Object value : (Collection<Object>) values) {
      ObjectId id = MongoHelper.toObjectId(value);
      if (id != null) {
        ids.add(id);
      }
    }
    return ids;
  }
}
