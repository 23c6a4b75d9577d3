/*
 * Records a comment on a task or case and turns it into notifications. The batch notification text
 * squeezes the message into one short line: whitespace is collapsed, user and shortcut references
 * are stripped, and the result is truncated. Participants are the base participants plus every
 * user referenced in the message. After creation, postCreate gathers the mentioned users into a
 * set. A mention of everyone pulls in all case participants, a mention of open tasks pulls in
 * their assignees, and explicit references are added on top. Each collected user then gets one
 * mention notification carrying the message rendered once.
 */
package com.zenretor.model.events;

import com.zenretor.business.Comments;
import com.zenretor.mail.Notifications;
import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.exceptions.BadRequestException;
import com.zenretor.workflow.impl.util.Time;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

@TypeName("commentAdd")
public class CommentAddEvent extends Event {

  /**
   * Matches the value in the type annotation.
   */
  public final static String TYPE = "commentAdd";

  public String message;
  
  public CommentAddEvent message(String message) {
    this.message = message;
    return this;
  }

  /**
   * Upper bound on the message part of the batch text, counting the ellipsis.
   */
  private final static int MAX_BATCH_EMAIL_MESSAGE_LENGTH = 144;

  @Override
  public String getBatchNotificationText(Organization organization, User relatedUser, Case representationCaze, Task representationTask, User linkedUser, Map<ObjectId, User> usersById, Map<ObjectId, Group> groupsById) {
    // collapse all whitespace runs into a single space
    String notificationMessage = message.replaceAll("\\s+"," ");
    // remove user and shortcut references in the message
    notificationMessage = notificationMessage.replaceAll("\\((user|shortcut):[0-9|a-f]+\\)", "");
    // if the notification email exceeds the maximum length, the message part is truncated
    if (notificationMessage.length() > MAX_BATCH_EMAIL_MESSAGE_LENGTH) {
      // A 200-character message keeps its first 143 characters plus "…", giving exactly 144. A
      // message of 144 characters or fewer is left unchanged.
      notificationMessage = notificationMessage.substring(0, MAX_BATCH_EMAIL_MESSAGE_LENGTH-1) + "…";
    }

    // Requires a non-null related user, since the name is read without a check.
    return I18nUtil.i18n("{0} commented ''{1}''", relatedUser.getFullName(), notificationMessage);
  }
  
  /**
   * The author must be non-null because the user id is read from it. Either taskId or caseId may
   * be null.
   */
  public static CommentAddEvent create(ObjectId organizationId, User author, ObjectId taskId, ObjectId caseId, String message) {
    CommentAddEvent event = (CommentAddEvent) new CommentAddEvent()
      .message(message)
      .time(Time.now())
      .userId(author.id)
      .taskId(taskId)
      .caseId(caseId)
      .organizationId(organizationId)
    ;
    return event;
  }
  
  @Override
  public void validate(){
    // A missing message is rejected as a bad request; an empty message passes.
    BadRequestException.checkNotNull(message, "The event doesn't have a message.");
  }
  
  @Override
  public Set<ObjectId> getParticipants(Organization organization) {
    // Referenced users are added to the set returned by the base class.
    Set<ObjectId> participants = super.getParticipants(organization);
    participants.addAll(Comments.parseReferencedUsers(organization, message));
    return participants;
  }
  
  @Override
  public void postCreate(Dependencies context, Organization organization, User author, Case caze) {
    Set<ObjectId> participantIds = new HashSet<>();
    // Mentioning everyone takes precedence. If the message mentions both everyone and the open
    // tasks, only the case participants are taken.
    if (Comments.mentionsAll(message)) {
      // mentions all participants of the whole case
      CaseStore cazeStore = context.get(CaseStore.class);
      // If the case cannot be found in this organization, no participants are added from it.
      // Explicit references are still collected below.
      Case caseOfThisEvent = cazeStore.find(caseId, organizationId);
      if (caseOfThisEvent != null) {
        participantIds.addAll(caseOfThisEvent.getParticipants().stream().map(Participant::getId).collect(Collectors.toList()));
      }
    } else if (Comments.mentionsOpen(message)) {
      // mentions the assignees of the open tasks of the case
      TaskStore taskStore = context.get(TaskStore.class);
      List<Task> openTasks = taskStore.findOpenCaseTasks(organizationId, caseId);
      if (openTasks != null) {
        // Adds the assignee of every open task of the case.
        participantIds.addAll(openTasks.stream().map(Task::getAssigneeId).collect(Collectors.toList()));
      }
    }
    // Explicit references are merged in. The set ensures that a user who is both referenced and a
    // participant is notified only once.
    participantIds.addAll(Comments.parseReferencedUsers(organization, message));
    if (participantIds != null && !participantIds.isEmpty()) {
      // The message is rendered once and the same text is reused for every recipient.
      String renderedMessage = Comments.renderMessage(message);
      Notifications notifications = context.get(Notifications.class);
      for (ObjectId userId : participantIds) {
        notifications.sendMentionedNotification(organization, caze, author, userId, renderedMessage);
      }
    }
  }
}
