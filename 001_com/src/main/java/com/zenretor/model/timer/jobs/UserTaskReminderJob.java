/*
 * A timer job that reminds the people responsible for an open task and can reschedule itself.
 * execute loads the task and organization and picks recipients. If an assignee is set, only the
 * assignee is reminded. Otherwise the recipients are the candidate users plus the members of the
 * candidate groups and of the assignee group, with the workflow owner as a fallback when none are
 * found. One reminder is sent per resolved user. The run is then counted, and the job reschedules
 * relative to now while a repeat interval is set and the count allows it.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.mail.Notifications;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.api.model.WorkflowInstanceId;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("userTaskReminder")
public class UserTaskReminderJob extends Job {

  /**
   * incRepetitions runs before canRepeat's inclusive test, so a repeating job reschedules after
   * runs 1 through 25 and stops after run 26 (count 26 > 25).
   */
  public static final int MAX_REPETITIONS = 25;

  public String processName;
  public RelativeTime reminderRepeat;
  /**
   * Null until the first execute, then the number of runs so far.
   */
  public Integer repetitions;

  public UserTaskReminderJob() {
  }

  public UserTaskReminderJob(
      Dependencies dependencies, Task task, Case usedCase,
      LocalDateTime reminderTime,
      RelativeTime reminderRepeat,
      String processName) {
    this.dependencies = dependencies;
    this.taskId = task.getId();
    // usedCase must be non-null, while a missing source workflow id or instance id is stored as
    // null instead.
    this.caseId = usedCase.getId();
    String sourceWorkflowId = task.getSourceWorkflowId();
    this.editorWorkflowId = sourceWorkflowId != null ? new ObjectId(sourceWorkflowId) : null;
    this.activityInstanceId = task.getActivityInstanceId();
    this.organizationId = task.getOrganizationId();
    WorkflowInstanceId workflowInstanceId = task.getWorkflowInstanceId();
    this.workflowInstanceId = workflowInstanceId != null ? new ObjectId(workflowInstanceId.getInternal()) : null;
    this.reminderRepeat = reminderRepeat;
    this.processName = processName;
    this.dueDate = reminderTime;
  }

  public UserTaskReminderJob processName(String processName) {
    this.processName = processName;
    return this;
  }

  public UserTaskReminderJob reminderRepeat(RelativeTime reminderRepeat) {
    this.reminderRepeat = reminderRepeat;
    return this;
  }

  public UserTaskReminderJob repetitions(Integer repetitions) {
    this.repetitions = repetitions;
    return this;
  }

  public UserTaskReminderJob incRepetitions() {
    // A null count becomes 1, which marks the first run.
    if (this.repetitions == null) {
      this.repetitions = 1;
    } else {
      this.repetitions ++;
    }
    return this;
  }

  public boolean canRepeat() {
    // A null count, meaning the job has not run yet, always allows a repeat.
    return this.repetitions == null || this.repetitions <= MAX_REPETITIONS;
  }

  @Override
  public void execute() {
    TaskStore taskStore = dependencies.get(TaskStore.class);
    GroupStore groupStore = dependencies.get(GroupStore.class);
    OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);
    Task task = taskStore.find(taskId, organizationId);
    if (task==null) {
      // A missing task is treated as an error here, regardless of whether it is completed.
      throw new RuntimeException("Task "+this.taskId+" does not exist");
    }
    Organization organization = organizationStore.findById(organizationId);
    if (organization==null) {
      throw new RuntimeException("Organization "+task.getOrganizationId()+" does not exist");
    }

    // Tells the notification whether it addresses the assignee; it stays false for candidates and
    // for the owner fallback.
    boolean isAssignee = false;
    // The set removes duplicates, so a user who is both a candidate and a group member gets one
    // reminder.
    Set<ObjectId> recipientIds = new TreeSet<>();
    if (task.getAssigneeId() != null) {
      recipientIds.add(task.getAssigneeId());
      isAssignee = true;
    } else {
      if (task.getCandidateIds() != null) {
        recipientIds.addAll(task.getCandidateIds());
      }
      if (task.getCandidateGroupIds() != null) {
        recipientIds.addAll(groupStore.findDistinctUserIdsByGroupIds(
            organization.id, task.getCandidateGroupIds()));
      }
      if (task.getAssigneeGroupId() != null) {
        recipientIds.addAll(groupStore.findDistinctUserIdsByGroupIds(
          organization.id, Arrays.asList(task.getAssigneeGroupId())));
      }
    }

    // Falls back to the workflow owner only when nobody was found and the task has a source
    // workflow.
    if (recipientIds.isEmpty() && task.getSourceWorkflowId() != null) {
      EditorWorkflowStore editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
      EditorWorkflow workflow = editorWorkflowStore.find(new ObjectId(task.getSourceWorkflowId()), organizationId);
      if (workflow != null) {
        recipientIds.add(workflow.getOwnerId());
      }
    }
    
    UserStore userStore = dependencies.get(UserStore.class);
    List<User> recipients;
    if (!recipientIds.isEmpty()) {
      recipients = userStore.findByIds(new ArrayList<>(recipientIds));
    } else {
      recipients = new ArrayList<>();
    }
    if (!recipients.isEmpty()) {
      CaseStore caseStore = dependencies.get(CaseStore.class);
      // The case is looked up once and shared by all reminders.
      Case usedCase = caseStore.find(task.getCaseId(), organizationId);
      
      for (User recipient: recipients) {
        dependencies.get(Notifications.class).sendOpenTaskReminder(task, organization, isAssignee, usedCase, recipient);
      }
    }

    // Counted even when no reminder was sent, so runs without recipients still use up repetitions.
    incRepetitions();
    if (reminderRepeat != null && canRepeat()) {
      // The next due date is computed from the current time, not from the previous due date, so a
      // late run also shifts the following reminder.
      LocalDateTime newDueDate = reminderRepeat.resolve(Time.now());
      rescheduleFor(newDueDate);
    }
  }
  

}
