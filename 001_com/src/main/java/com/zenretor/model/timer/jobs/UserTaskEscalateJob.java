/*
 * A timer job that, when due, moves an open task to its escalation targets: one assignee when
 * Identities yields a single user id, and candidate users and groups when there are several
 * distinct users or any groups. The constructor captures the task, case, workflow and organization
 * ids and the targets. execute reloads the task, filters the targets through Identities and falls
 * back to the workflow owner, then writes the new assignee and candidate fields in one store
 * update. The same values are mirrored on the in-memory task and on a TaskEscalateEvent. It then
 * adds case participants, sends notifications, refreshes access data and stores the event last.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.business.Identities;
import com.zenretor.mail.Notifications;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.TaskAssignEvent;
import com.zenretor.model.events.TaskEscalateEvent;
import com.zenretor.model.timer.Job;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Update;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("userTaskEscalate")
public class UserTaskEscalateJob extends Job {

  /**
   * User targets; execute replaces them with the Identities result, or with a one-element list
   * holding the workflow owner when both user and group results are null.
   */
  public List<ObjectId> escalateToIds;
  /**
   * Group targets, also replaced by the Identities result during execute.
   */
  public List<ObjectId> escalateToGroupIds;
  public String processName;

  public UserTaskEscalateJob() {
  }

  @SuppressWarnings("squid:S00107")
  public UserTaskEscalateJob(Dependencies dependencies,
                             Task task,
                             Case usedCase,
                             LocalDateTime escalationTime,
                             List<ObjectId> escalateTo,
                             List<ObjectId> escalateToGroup,
                             String processName) {
    // The task's source workflow id and workflow instance id must be set, and usedCase must be
    // non-null, since all three are dereferenced or wrapped in ObjectId here without a null check.
    this.dependencies = dependencies;
    this.taskId = task.getId();
    this.caseId = usedCase.getId();
    this.editorWorkflowId = new ObjectId(task.getSourceWorkflowId());
    this.activityInstanceId = task.getActivityInstanceId();
    this.organizationId = task.getOrganizationId();
    this.workflowInstanceId = new ObjectId(task.getWorkflowInstanceId().getInternal());
    this.processName(processName);
    this.escalateToIds(escalateTo);
    this.escalateToGroupIds(escalateToGroup);
    this.dueDate = escalationTime;
  }

  public UserTaskEscalateJob escalateToIds(List<ObjectId> escalateToIds) {
    this.escalateToIds = escalateToIds;
    return this;
  }

  public UserTaskEscalateJob escalateToGroupIds(List<ObjectId> escalateToGroupIds) {
    this.escalateToGroupIds = escalateToGroupIds;
    return this;
  }

  public UserTaskEscalateJob processName(String processName) {
    this.processName = processName;
    return this;
  }

  @Override
  public void execute() {
    TaskStore taskStore = dependencies.get(TaskStore.class);
    CaseStore caseStore = dependencies.get(CaseStore.class);
    EventStore eventStore = dependencies.get(EventStore.class);
    UserStore userStore = dependencies.get(UserStore.class);
    GroupStore groupStore = dependencies.get(GroupStore.class);
    OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);
    Notifications notifications = dependencies.get(Notifications.class);

    Task task = taskStore.findUncomplete(taskId, organizationId);
    // no execution necessary if task is already completed
    if (task==null) {
      return;
    }
    
    // A missing organization throws, while a task that is already completed only ends the job
    // quietly.
    Organization organization = organizationStore.findById(organizationId);
    if (organization == null) {
      throw new RuntimeException("Organization "+this.organizationId+" does not exist.");
    }

    EditorWorkflowStore editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
    // The workflow id is read again from the freshly loaded task rather than from the field
    // captured at construction.
    ObjectId editorWorkflowId = new ObjectId(task.getSourceWorkflowId());
    EditorWorkflow editorWorkflow = editorWorkflowStore.find(editorWorkflowId, organizationId);
    // Must run before the assignee and candidates are computed, because it rewrites escalateToIds
    // and escalateToGroupIds.
    cleanEscalationTarget(organization, editorWorkflow.getOwnerId());

    // Captured before the task is mutated, so the access updates near the end can compare the old
    // assignment with the new one.
    ObjectId previousAssigneeId = task.getAssigneeId();
    ObjectId previousAssigneeGroupId = task.getAssigneeGroupId();
    Set<AccessIdentity> previousAccessIdentities = task.getImplicitAccessIdentities();

    Update update = new Update()
      ;

    TaskEscalateEvent event = new TaskEscalateEvent(task.getOrganizationId(), task);
    // hasCandidates is true when Identities reports more than one distinct id in escalateToIds, or
    // when at least one group id is present. When it is false, the candidate fields below are
    // neither set nor unset.
    ObjectId newAssigneeId = Identities.getOneDistinctUserId(organization.getId(), escalateToIds, escalateToGroupIds);
    boolean hasMultipleUsers = Identities.hasMoreThanOneDistinctIdentity(escalateToIds);
    boolean hasCandidateGroups = escalateToGroupIds != null && !escalateToGroupIds.isEmpty();
    boolean hasCandidates = hasMultipleUsers || hasCandidateGroups;
    User newAssignee = null;
    // With an assignee, the id goes to the store update, the in-memory task and the event. Without
    // one, the assignee is cleared in the store and on the task, and the event carries no
    // assignee.
    if (newAssigneeId != null) {
      newAssignee = userStore.findById(organizationId, newAssigneeId);
      if (newAssignee == null) {
        throw new RuntimeException("New assignee " + newAssigneeId + " does not exist");
      }
      update.set("assigneeId", newAssigneeId);
      task.assigneeId(newAssigneeId);
      event.assigneeId(newAssigneeId);
    } else {
      update.unset("assigneeId");
      task.assigneeId((ObjectId)null);
    }
    
    // If candidates exist but the user list is empty, candidateIds is unset. When hasCandidates is
    // false, neither branch runs, so existing candidateIds stay unchanged.
    if (hasCandidates && escalateToIds != null && !escalateToIds.isEmpty()) {
      update.set("candidateIds", escalateToIds);
      task.setCandidateIds(escalateToIds);
      event.candidateIds(escalateToIds);
    } else if (hasCandidates) {
      update.unset("candidateIds");
      task.setCandidateIds(null);
    }
    if (hasCandidateGroups) {
      update.set("candidateGroupIds", escalateToGroupIds);
      task.setCandidateGroupIds(escalateToGroupIds);
      event.candidateGroupIds(escalateToGroupIds);
    } else if (hasCandidates) {
      update.unset("candidateGroupIds");
      task.setCandidateGroupIds(null);
    }

    // All assignee and candidate changes go out as one update, matched by task id and
    // organization.
    taskStore.update(
      "update-task-candidates", 
        new Query()
          ._id(task.getId())
          .organizationId(organization.getId()), 
        update);

    Case usedCase = getCase(caseStore, task);

    // Each escalation user becomes a case participant, whether or not that user also became the
    // assignee.
    if (escalateToIds != null) {
      addParticipants(caseStore, usedCase, escalateToIds, event);
      // Only a task with a case has participant events to clean up.
      if (usedCase != null) {
        // Removes the previous assignee's TaskAssignEvent for this task from that participant's
        // entry on the case.
        removeObsoleteAssignEvent(caseStore, organization, usedCase, previousAssigneeId, taskId);
      }
    }

    // Role assignment and implicit view are refreshed only when a concrete assignee was set, using
    // the assignee and group from before the escalation.
    if (newAssignee != null) {
      sendEscalationAssigneeNotification(notifications, organization, newAssignee, editorWorkflow.getName(), task, usedCase);
      taskStore.updateRoleAssignmentAndImplicitView(task, previousAssigneeId, previousAssigneeGroupId);
    }

    if (hasCandidates) {
      sendEscalationCandidateNotification(notifications, organization, escalateToIds, escalateToGroupIds, editorWorkflow.getName(), task, usedCase, userStore, groupStore);
    }
    // View access is recomputed on every run against the access identities captured before the
    // change.
    taskStore.updateViewAccess(task, previousAccessIdentities);

    // Stored last, after the event has collected its assignee and candidate fields.
    eventStore.insert(event);
  }

  /**
   * Both lists are replaced by the Identities results. Only when both results are null does the
   * owner fallback apply, so empty lists do not trigger it.
   */
  private void cleanEscalationTarget(Organization organization, ObjectId ownerId) {
    escalateToIds = Identities.getKnownUserIds(organization, escalateToIds);
    escalateToGroupIds = Identities.getKnownGroupIds(organization, escalateToGroupIds);
    if (escalateToIds == null && escalateToGroupIds == null) {
      escalateToIds = new ArrayList<>();
      escalateToIds.add(ownerId);
    }
  }

  private void sendEscalationAssigneeNotification(
    Notifications notifications,
    Organization org,
    User newAssignee,
    String workflowName,
    Task task,
    Case usedCase) {
    notifications.sendEscalateToAssigneeNotification(org, newAssignee, workflowName, task, usedCase);
  }

  private void sendEscalationCandidateNotification(
    Notifications notifications,
    Organization org, List<ObjectId> escalateToIds, List<ObjectId> escalateToGroupIds,
    String workflowName,
    Task task,
    Case usedCase,
    UserStore userStore,
    GroupStore groupStore) {
    // A set, so a user named directly and also through a group is notified only once.
    Set<ObjectId> userIds = new HashSet<>();
    if (escalateToIds != null) {
      userIds.addAll(escalateToIds);
    }
    if (escalateToGroupIds != null && !escalateToGroupIds.isEmpty()) {
      userIds.addAll(groupStore.findDistinctUserIdsByGroupIds(org.getId(), escalateToGroupIds));
    }
    // The user lookup is skipped when there are no ids, and the notification is skipped when no id
    // resolves to a user.
    if (!userIds.isEmpty()) {
      List<User> escalateToCandidates = userStore.findByIds(userIds);
      if (!escalateToCandidates.isEmpty()) {
        notifications.sendEscalationToCandidatesNotification(org, escalateToCandidates, workflowName, task, usedCase);
      }
    }
  }

  /**
   * Returns null when the task has no case id; the lookup is scoped to the job's organization.
   */
  private Case getCase(CaseStore caseStore, Task task) {
    Case usedCase = null;
    ObjectId caseId = task.getCaseId();
    if (caseId != null) {
      usedCase = caseStore.find(caseId, organizationId);
    }
    return usedCase;
  }

  private void addParticipants(CaseStore caseStore, Case usedCase, List<ObjectId> participants, TaskEscalateEvent event) {
    if (usedCase != null) {
      for (ObjectId participant : participants) {
        // Targets the case through the job's caseId field, and each participant carries a stripped
        // copy of the event.
        caseStore.addParticipant(caseId, new Participant().id(participant).event(event.strip()));
      }
    }
  }

  private void removeObsoleteAssignEvent(
      CaseStore caseStore,
      Organization organization,
      Case usedCase,
      ObjectId previousAssigneeId,
      ObjectId taskId) {
    caseStore.removeEventFromParticipant(
            organization, usedCase.getId(), previousAssigneeId, taskId, TaskAssignEvent.class);
  }
}
