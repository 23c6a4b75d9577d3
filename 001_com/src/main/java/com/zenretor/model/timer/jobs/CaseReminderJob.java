/*
 * Timer job that reminds people of a case's open tasks, due one day before the case itself.
 * execute loads the case and its uncompleted tasks and splits them by whether they have an
 * assignee. It sends one task reminder per assigned task, plus at most one case reminder that
 * covers all unassigned tasks. Every recipient is looked up in the user store and must still be a
 * member of the organization. Each store and the notification service is fetched from the job's
 * dependencies at call time through protected getters.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.mail.Notifications;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

@TypeName("caseReminder")
public class CaseReminderJob extends Job {

  public String processName;

  public CaseReminderJob() {
  }

  /**
   * Copies the case's organization, id and name into the job. The due date is one day before the
   * case's, so a case due on the 10th at 14:00 gives a job due on the 9th at 14:00.
   */
  public CaseReminderJob(Dependencies dependencies, Case caze) {
    this.organizationId = caze.getOrganizationId();
    this.caseId = caze.getId();
    this.dueDate = caze.getDueDate().minusDays(1);
    this.processName = caze.getName();
  }

  public CaseReminderJob processName(String processName) {
    this.processName = processName;
    return this;
  }

  @Override
  public void execute() {
    TaskStore taskStore = getTaskStore();
    CaseStore caseStore  = getCaseStore();
    OrganizationStore organizationStore = getOrganizationStore();

    // A missing case makes the job fail with an exception. A closed case, or one without
    // uncompleted tasks, ends the run silently.
    Case caze = caseStore.find(caseId, organizationId);
    if (caze == null) {
      throw new RuntimeException("Case " + caseId + " does not exist");
    }
    if (caze.isClosedNotNull()) {
      return;
    }

    List<Task> openTasks = taskStore.findAllUncompletedForCase(caseId, organizationId);
    if (openTasks.isEmpty()) {
      return;
    }

    Organization organization = organizationStore.findById(organizationId);
    // Example: three open tasks, two assigned to different users and one without an assignee, give
    // two task reminders and one case reminder with a count of one.
    List<Task> assignedOpenTasks = getTasks(openTasks, this::isAssignedTask);
    List<Task> unassignedOpenTasks = getTasks(openTasks, openTask -> !isAssignedTask(openTask));

    for (Task task : assignedOpenTasks) { // Send task reminder notification
      sendTaskReminderNotification(caze, organization, task);
    }
    if (!unassignedOpenTasks.isEmpty()) { // Send case reminder notification if case has unassigned tasks
      sendCaseReminderNotification(caze, organization, unassignedOpenTasks);
    }
  }

  private boolean isAssignedTask(Task task) {
    return task.getAssigneeId() != null;
  }

  /**
   * Returns a new list and leaves openTasks unchanged, so both splits can be taken from the same
   * list.
   */
  protected List<Task> getTasks(List<Task> openTasks, Predicate<Task> predicate) {
    return openTasks.stream().filter(predicate).collect(Collectors.toList());
  }

  /**
   * Nothing is sent when the assignee no longer exists or is no longer a member of the
   * organization.
   */
  void sendTaskReminderNotification(Case caze, Organization organization, Task openTask) {
    User user = getUserById(openTask.getAssigneeId());
    if (user != null && organization.hasMember(user.getId())) {
      getNotifications().sendOpenCaseTaskReminder(openTask, organization, caze, user);
    }
  }

  void sendCaseReminderNotification(Case caze, Organization organization, List<Task> unassignedOpenTasks) {
    User user;
    // A case started from a workflow reminds that workflow's owner. Only cases without a source
    // workflow id fall back to the creator, so a workflow id whose workflow cannot be found sends
    // nothing. new ObjectId throws for a string that is not a valid id.
    if (caze.getSourceWorkflowId()!=null) {
      EditorWorkflowStore workflowStore = getEditorWorkflowStore();
      EditorWorkflow editorWorkflow = workflowStore.find(new ObjectId(caze.getSourceWorkflowId()), organization.id);
      if (editorWorkflow != null) {
        user = getUserById(editorWorkflow.getOwnerId());
        if (user != null && organization.hasMember(user.getId())) {
          getNotifications().sendOpenCaseTasksReminder(organization, caze, user, unassignedOpenTasks.size());
        }
      }
    } else if (caze.getCreatorId() != null){
      user = getUserById(caze.getCreatorId());
      if (user != null && organization.hasMember(user.getId())) {
        getNotifications().sendOpenCaseTasksReminder(organization, caze, user, unassignedOpenTasks.size());
      }
    }

  }

  private User getUserById(ObjectId userId) {
    UserStore userStore = getUserStore();
    return userStore.findById(userId);
  }

  protected Notifications getNotifications() {
    return dependencies.get(Notifications.class);
  }

  protected EditorWorkflowStore getEditorWorkflowStore() {
    return dependencies.get(EditorWorkflowStore.class);
  }

  protected UserStore getUserStore() {
    return dependencies.get(UserStore.class);
  }

  protected OrganizationStore getOrganizationStore() {
    return dependencies.get(OrganizationStore.class);
  }

  protected CaseStore getCaseStore() {
    return dependencies.get(CaseStore.class);
  }

  protected TaskStore getTaskStore() {
    return dependencies.get(TaskStore.class);
  }

}
