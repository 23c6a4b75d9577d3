/*
 * Builds and sends notification mails about cases and tasks: new assignments, candidate offers,
 * group assignments, comment mentions, escalations and reminders. brew must run before any send
 * method, because it fetches the configuration, the mail service and the case, task, user and
 * group stores from the brewery. Assignment and mention paths work out recipient ids, expanding
 * candidate or assignee groups through the group store, and skip the acting user. They then set
 * each recipient's locale, build a context with getDefaultContext and hand an ExtendedMail
 * carrying the template name and that context to the mail service. Escalation and reminder paths
 * instead render their template here, convert the Markdown text to HTML and send a plain Email,
 * without checking the notifications preference.
 */
package com.zenretor.mail;

import com.zenretor.Configuration;
import com.zenretor.Zenretor;
import com.zenretor.business.Comments;
import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.controllers.model.TaskDetail;
import com.zenretor.mail.safe.ExtendedMail;
import com.zenretor.model.Email;
import com.zenretor.model.Event;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.CommentAddEvent;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Participant;
import com.zenretor.product.task.Task;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.IllegalArgument;
import com.zenretor.util.MarkdownUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

@SuppressWarnings("unchecked")
public class Notifications implements Brewable {
  
  /**
   * Fallback returned by getSignature when the organization is null or its emailSignature is null
   * or only whitespace.
   */
  public static final String ZENRETOR_DEFAULT_SIGNATURE = "--- \n\nZenvolor Workflow Team";

  protected Configuration configuration;
  private GroupStore groupStore;
  protected UserStore userStore;
  protected MailService mailService;
  private CaseStore caseStore;
  private TaskStore taskStore;

  /**
   * Pulls every collaborator from the brewery; until this runs, every field is null and any send
   * method would fail on first use.
   */
  @Override
  public void brew(Brewery brewery) {
    this.configuration = brewery.get(Configuration.class);
    this.mailService = brewery.get(MailService.class);
    this.caseStore = brewery.get(CaseStore.class);
    this.taskStore = brewery.get(TaskStore.class);
    this.userStore = brewery.get(UserStore.class);
    this.groupStore = brewery.get(GroupStore.class);
  }

  /**
   * Creates and sends a new task assignment notification depending on if it is
   * assigned to a single user or multiple users.
   * 
   * @param caze
   *          Currently running case.
   * @param task
   *          Newly assigned task.
   * @param organization
   *          Organization.
   * @param actorId
   *          ID of the actor who caused the task assignment.
   */
  public void sendNewTaskAssignmentNotification(Case caze, Task task, Organization organization, ObjectId actorId) {
    // Only the null checks run before branching; organization is needed later for links, group
    // lookups and the sender name.
    IllegalArgument.checkNotNull(task, "task");
    IllegalArgument.checkNotNull(caze, "case");
    IllegalArgument.checkNotNull(organization, "organization");

    // A direct assignee takes precedence over candidates. If the assignee is the actor, nothing is
    // sent at all, and candidates are not notified instead. With no assignee and empty or null
    // candidate lists, no mail goes out.
    if (task.getAssigneeId() != null) {
      sendNewTaskAssignmentNotificationToSingleRecipient(caze, task, organization, actorId);
    } else if ((task.getCandidateIds() != null && !task.getCandidateIds().isEmpty()) || (task.getCandidateGroupIds() != null && !task.getCandidateGroupIds()
        .isEmpty())) {
      sendNewTaskAssignmentNotificationToMultipleRecipient(caze, task, organization, actorId);
    }

  }
  
  private void sendNewTaskAssignmentNotificationToSingleRecipient(Case caze, Task task, Organization organization, ObjectId actorId) {
    // A user who assigns a task to themselves gets no mail. The assignee is looked up without an
    // organization id, unlike the lookup in the mention path.
    if (!task.getAssigneeId().equals(actorId)) {
      User assignee = userStore.findById(task.getAssigneeId());
      sendNotificationToSingleUser(caze, task, organization, "newTaskAssigned", assignee);
    }
  }
  
  /**
   * These null checks repeat the public entry's checks, so this method stays safe if it gets
   * another caller.
   */
  private void sendNewTaskAssignmentNotificationToMultipleRecipient(Case caze, Task task, Organization organization, ObjectId actorId) {
    IllegalArgument.checkNotNull(task, "task");
    IllegalArgument.checkNotNull(caze, "case");
    IllegalArgument.checkNotNull(organization, "organization");

    // Get all task candidates
    Set<ObjectId> userIds = new HashSet<>();
    if (task.getCandidateIds() != null) {
      userIds.addAll(task.getCandidateIds());
    }
    // Get all candidates of the candidate groups
    if (task.getCandidateGroupIds() != null) {
      userIds.addAll(groupStore.findDistinctUserIdsByGroupIds(organization.id, task.getCandidateGroupIds()));
    }
    // Uses the "newTaskCandidate" template rather than "newTaskAssigned", so candidates get
    // different wording from a direct assignee.
    sendNotificationToMultipleUsers(caze, task, organization, actorId, userIds, "newTaskCandidate");
  }

  /**
   * Creates and sends a task assigned notification to the task assignee(s) (depending on if the task is assigned to a user
   * or user group listed as task assignee).
   * 
   * @param caze
   *          Currently running case.
   * @param task
   *          Updated task.
   * @param organization
   *          Organization.
   * @param actorId
   *          ID of the actor who caused the task update.
   */
  public void sendTaskAssignmentNotification(Case caze, Task task, Organization organization, ObjectId actorId) {
    // Unlike sendNewTaskAssignmentNotification, organization is not checked here, though the group
    // branch and the context building read it.
    IllegalArgument.checkNotNull(task, "task");
    IllegalArgument.checkNotNull(caze, "case");
    Set<ObjectId> userIds = new HashSet<>();

    // A user assignee wins over a group assignee. If neither is set, the method does nothing.
    if (task.getAssigneeId() != null) {
      userIds.add(task.getAssigneeId());
      sendNotificationToMultipleUsers(caze, task, organization, actorId, userIds, "taskAssigned");
    } else {
      if (task.getAssigneeGroupId() != null) {
        // Members of the single assignee group are resolved within the organization and notified
        // with the "taskGroupAssigned" template.
        userIds.addAll(groupStore.findDistinctUserIdsByGroupIds(organization.id, Collections.singletonList(task.getAssigneeGroupId())));
        sendNotificationToMultipleUsers(caze, task, organization, actorId, userIds, "taskGroupAssigned");
      }
    }
  }
  
  /**
   * Removes the actor from the passed collection itself, so callers must pass a collection they
   * own. Example: ids {A,B,C} with actor A leave {B,C}, and those two users are loaded in one
   * findByIds call.
   */
  private void sendNotificationToMultipleUsers(Case caze, Task task, Organization organization, ObjectId actorId,
      Collection<ObjectId> userIds, String notificationTemplate) {
    userIds.remove(actorId);
    // Skips the store call when the actor was the only recipient.
    if (!userIds.isEmpty()) {
      List<User> userToNotifyList = userStore.findByIds(new ArrayList<>(userIds));
      userToNotifyList.forEach(candidate -> sendNotificationToSingleUser(caze, task, organization, notificationTemplate, candidate));
    }
  }
  
  /**
   * The locale is set to the recipient before the mail is built and cleared afterwards, so one
   * recipient's language does not carry over to the next in the loop.
   */
  private void sendNotificationToSingleUser(Case caze, Task task, Organization organization, String templateName, User assignee) {
    I18nUtil.setLocale(assignee);
    sendNotificationWithTemplate(organization, assignee, task, caze, templateName);
    I18nUtil.clearLocale();
  }
  

  /**
   * Sends a mention notification.
   * 
   * @param organization
   *          Organization.
   * @param caze
   *          Currently running case.
   * @param actor
   *          User who created the comment.
   * @param recipientId
   *          User who was mentioned.
   * @param comment
   *          Comment that was created.
   */
  public void sendMentionedNotification(Organization organization, Case caze, User actor, ObjectId recipientId, String comment) {
    // Self-mentions, missing data and users outside the organization are dropped. The null
    // recipientId check also filters the null assignee of an unassigned open task passed in by
    // sendCommentCreatedNotifications.
    if (actor != null && recipientId != null && comment != null && !actor.id.equals(recipientId)) {
      User recipient = userStore.findById(organization.getId(), recipientId);
      if (recipient != null) {
        // The context gets no unsubscribe link and no task, so the subject falls back to the case
        // name in sendNotification.
        Map<String, Object> context = getDefaultContext(organization, recipient, null, caze, false);
        context.put("actorName", actor.getFullName());
        // Trimming first drops leading and trailing blank lines. For example, "hi\nthere\n"
        // becomes ["hi", "there"].
        context.put("commentLines", comment.trim().split("\n"));
        I18nUtil.setLocale(recipient);
        // Calls sendNotification directly, skipping sendNotificationWithTemplate, but the
        // notifications preference is still checked inside sendNotification.
        sendNotification(organization, recipient, null, caze, "mentioned", context);
        I18nUtil.clearLocale();
      }
    }
  }

  /**
   * Determines if any notifications are created by the given event (e.g. a comment event might create mentioned notifications).
   */
  public void sendCommentCreatedNotifications(Organization organization, User actor, Case caze, Event event) {
    // Only comment-add events can trigger mentions; a null event or any other event type returns
    // without sending.
    if (event == null || !(event instanceof CommentAddEvent)) {
      return;
    }

    CommentAddEvent commentAddEvent = (CommentAddEvent) event;
    Set<ObjectId> mentionedParticipantIds = new HashSet<>();

    // A mention of everyone takes precedence over a mention of open tasks; only one of the two
    // expansions runs. The case is reloaded from the ids on the event rather than taken from the
    // caze parameter.
    if (Comments.mentionsAll(commentAddEvent.message)) {
      Case commentedCase = caseStore.find(commentAddEvent.caseId, commentAddEvent.organizationId);
      if (commentedCase != null) {
        mentionedParticipantIds.addAll(commentedCase.getParticipants().stream().map(Participant::getId).collect(Collectors.toList()));
      }
    } else if (Comments.mentionsOpen(commentAddEvent.message)) {
      List<Task> openTasks = taskStore.findOpenCaseTasks(commentAddEvent.organizationId, commentAddEvent.caseId);
      if (openTasks != null) {
        // Unassigned open tasks add a null id, which sendMentionedNotification later ignores.
        mentionedParticipantIds.addAll(openTasks.stream().map(Task::getAssigneeId).collect(Collectors.toList()));
      }
    }

    // Users referenced by name are always added on top of the group expansion. The Set keeps a
    // user mentioned both ways from getting two mails.
    mentionedParticipantIds.addAll(Comments.parseReferencedUsers(organization, commentAddEvent.message));

    if (mentionedParticipantIds != null && !mentionedParticipantIds.isEmpty()) {
      // The message is rendered once and the same text is reused for every recipient. The actor is
      // filtered out per recipient inside sendMentionedNotification.
      String renderedComment = Comments.renderMessage(commentAddEvent.message);
      for (ObjectId userId : mentionedParticipantIds) {
        sendMentionedNotification(organization, caze, actor, userId, renderedComment);
      }
    }
  }

  /**
   * Creates and sends an escalation mail notification to task assignee.
   * 
   * @param newAssignee
   *          new task assignee user
   * @param task
   *          Overdue task.
   * @param caze
   *          Task case
   */
  public void sendEscalateToAssigneeNotification(Organization organization, User newAssignee, String processName, Task task, Case caze) {
    Email mail = new Email();
    // The sender address is derived from the process name, whereas the other paths derive it from
    // the organization name.
    mail.addFrom(mailService.getNotificationSenderAddress(processName));
    mail.addTo(newAssignee.getMailAddressText());
    // The locale must be set before the subject is translated and the template rendered. It is
    // cleared before send because the mail is already fully built.
    I18nUtil.setLocale(newAssignee);
    mail.subject(I18nUtil.i18n("Escalation of {0}", task.getName()));
    Map<String, Object> context = getDefaultContext(organization, newAssignee, task, caze, false);

    // The template output is treated as Markdown: it is kept as the plain-text body and converted
    // into the HTML body.
    String bodyText = TemplateLoader.renderTemplate("escalationAssignee", context);
    mail.bodyText(bodyText);
    mail.bodyHtml(MarkdownUtil.markdownToHtml(bodyText));
    I18nUtil.clearLocale();
    mailService.send(mail);
  }

  /**
   * Creates and sends escalation mail notifications to task candidates.
   * 
   * @param candidates
   *          candidate users to notify
   * @param task
   *          Overdue task.
   * @param caze
   *          Task case
   */
  public void sendEscalationToCandidatesNotification(Organization organization, List<User> candidates, String processName, Task task,
    Case caze) {
    // Each candidate gets a separate mail with their own locale and context, so no candidate sees
    // the other recipients' addresses. An empty list sends nothing.
    for (User candidate : candidates) {
      Email mail = new Email();
      mail.addFrom(mailService.getNotificationSenderAddress(processName));
      mail.addTo(candidate.getMailAddressText());
      I18nUtil.setLocale(candidate);
      mail.subject(I18nUtil.i18n("Escalation of {0}", task.getName()));
      Map<String, Object> context = getDefaultContext(organization, candidate, task, caze, false);

      String bodyText = TemplateLoader.renderTemplate("escalationCandidate", context);
      mail.bodyText(bodyText);
      mail.bodyHtml(MarkdownUtil.markdownToHtml(bodyText));
      I18nUtil.clearLocale();
      mailService.send(mail);
    }
  }

  /**
   * A null user is never notified; otherwise the result comes from the user's "notifications"
   * preference check.
   */
  private boolean userWantsNotification(User user) {
    return user == null ? false : user.hasPref("notifications", true);
  }

  protected void sendNotificationWithTemplate(Organization organization, User recipient, Task task, Case caze,
      String templateKey) {
    // Only the assignment paths come through here, and only they get an unsubscribe link, because
    // the context is built with addUnsubscribeLink set to true.
    if (userWantsNotification(recipient)) {
      Map<String, Object> context = getDefaultContext(organization, recipient, task, caze, true);
      sendNotification(organization, recipient, task, caze, templateKey, context);
    }
  }

  /**
   * Case and task entries are optional, so templates must cope with missing "case", "task" and
   * link keys. The mention context and the whole-case reminder context have no task.
   */
  private Map<String, Object> getDefaultContext(Organization organization, User recipient, Task task, Case caze, boolean addUnsubscribeLink) {
    Map<String, Object> context = new HashMap<>();
    context.put("userName", getRecipientName(recipient));
    context.put("APPLICATION_NAME", "Zenvolor Workflow");
    if (caze != null) {
      context.put("case", caze);
      context.put("caseLink", CaseDetail.getLink(caze, organization, configuration));
    }

    if (task != null) {
      context.put("task", task);
      context.put("taskLink", TaskDetail.getLink(task, organization, configuration));
    }

    if (addUnsubscribeLink) {
      // Points to the profile page under the organization's base URL.
      context.put("unsubscribeLink", Zenretor.getBaseUrl(organization, configuration) + "/profile");
    }

    String signature = getSignature(organization);
    context.put("signature", signature);
    return context;
  }
  
  public static String getSignature(Organization organization) {
    // A signature made only of whitespace counts as absent, so the default signature is used.
    if (organization != null && StringUtil.isNotNullOrWhitespace(organization.emailSignature)) {
      return organization.emailSignature;
    }
    return ZENRETOR_DEFAULT_SIGNATURE;
  }

  private void sendNotification(Organization organization, User recipient, Task task, Case caze, String templateName,
      Map<String, Object> context) {
    // The preference is checked again here, which covers the mention path that does not go through
    // sendNotificationWithTemplate.
    if (userWantsNotification(recipient)) {
      String sender = organization.getName();
      // The subject is the task name when a task with a name is present, otherwise the case name.
      // The case must be non-null when there is no named task.
      String subject = task != null && task.getName() != null ? task.getName() : caze.getName();

      Email email = new Email()
          .to(Lists.newArrayList(recipient.getMailAddressText()))
          .from(Lists.newArrayList(mailService.getNotificationSenderAddress(sender)))
          .subject(subject);

      ObjectId taskId = task != null ? task.getId() : null;
      // No body is rendered here. The template name and context travel inside the ExtendedMail,
      // together with the task id, or null for case-level mails, and the organization id.
      ExtendedMail extendedMail = new ExtendedMail(email, taskId, recipient, organization.id, templateName, context, false);
      mailService.send(extendedMail);
    }
  }

  /**
   * Returns an empty string instead of null for a user without a first name, so templates never
   * receive null for "userName".
   */
  public static String getRecipientName(User recipient) {
    return recipient.firstName != null ? recipient.firstName : "";
  }

  public void sendOpenTaskReminder(Task task, Organization org, boolean isAssignee, Case caze, User recipient) {
    I18nUtil.setLocale(recipient);
    Map<String, Object> context = getDefaultContext(org, recipient, task, caze, false);
    // The flag lets the shared reminder template word the mail differently for an assignee and for
    // a candidate.
    context.put("isAssignee", isAssignee);
    String bodyText = TemplateLoader.renderTemplate("taskReminderMail", context);

    Email mail = new Email();
    mail.addFrom(mailService.getNotificationSenderAddress(org.getName()));
    mail.addTo(recipient.getMailAddressText());
    mail.subject(I18nUtil.i18n("Reminder for {0}", task.getName()));
    mail.bodyText(bodyText);
    mail.bodyHtml(MarkdownUtil.markdownToHtml(bodyText));
    I18nUtil.clearLocale();
    mailService.send(mail);
  }

  public void sendOpenCaseTaskReminder(Task task, Organization org, Case caze, User recipient) {
    I18nUtil.setLocale(recipient);
    Map<String, Object> context = getDefaultContext(org, recipient, task, caze, false);
    // The case due date is turned into text for the recipient, after the locale has been set, for
    // the template.
    context.put("caseDueDate", TimeUtil.convertInternalToText(caze.getDueDate(), recipient));
    String bodyText = TemplateLoader.renderTemplate("caseTaskReminderMail", context);

    Email mail = new Email();
    mail.addFrom(mailService.getNotificationSenderAddress(org.getName()));
    mail.addTo(recipient.getMailAddressText());
    mail.subject(I18nUtil.i18n("Reminder for {0}", task.getName()));
    mail.bodyText(bodyText);
    mail.bodyHtml(MarkdownUtil.markdownToHtml(bodyText));
    I18nUtil.clearLocale();
    mailService.send(mail);
  }

  /**
   * Sent for a whole case rather than one task, so the context has no task, the subject uses the
   * case name, and the unassigned-task count is passed for the template to show.
   */
  public void sendOpenCaseTasksReminder(Organization org, Case caze, User recipient, int amountOfUnassignedTasks) {
    I18nUtil.setLocale(recipient);
    Map<String, Object> context = getDefaultContext(org, recipient, null, caze, false);
    context.put("amountOfUnassignedTasks", amountOfUnassignedTasks);
    context.put("caseDueDate", TimeUtil.convertInternalToText(caze.getDueDate(), recipient));
    String bodyText = TemplateLoader.renderTemplate("caseReminderMail", context);

    Email mail = new Email();
    mail.addFrom(mailService.getNotificationSenderAddress(org.getName()));
    mail.addTo(recipient.getMailAddressText());
    mail.subject(I18nUtil.i18n("Reminder for {0}", caze.getName()));
    mail.bodyText(bodyText);
    mail.bodyHtml(MarkdownUtil.markdownToHtml(bodyText));
    I18nUtil.clearLocale();
    mailService.send(mail);
  }
}
