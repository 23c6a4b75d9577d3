/*
 * Debounces notification mails per recipient. A job due EMAIL_DEBOUNCE_TIME minutes after
 * construction locks the stored mails that ExtendedMailStore returns for its recipient and
 * createTime. It drops mails whose task is gone, completed, or no longer involves the mail's user,
 * then renders the rest. A single unrendered mail gets its own template, while several are merged
 * into one mail built from their summary templates. Every remaining mail is sent and deleted, and
 * the job reschedules itself while newer unlocked mails for the recipient exist.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.mail.MailService;
import com.zenretor.mail.safe.ExtendedMail;
import com.zenretor.model.Email;
import com.zenretor.model.Group;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.ExtendedMailStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.task.Task;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.MarkdownUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.RelativeTime;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName("emailDebounce")
public class EmailDebounceJob extends Job {

  /**
   * One hour expressed in milliseconds, 3,600,000, which fits within int range after narrowing
   * from long.
   */
  public static int MAXIMUM_STORE_TIME_MILLIS = Long.valueOf(TimeUnit.HOURS.toMillis(1)).intValue();
  /**
   * Delay in minutes, applied both to the first due date set in the constructor and to every
   * reschedule in execute.
   */
  public static int EMAIL_DEBOUNCE_TIME = 5;

  /**
   * Together with createTime this selects which stored mails lockMails returns and which count as
   * newer for the reschedule check.
   */
  public String recipient;
  public LocalDateTime createTime;

  public EmailDebounceJob () {
  }

  public EmailDebounceJob(Dependencies dependencies, String recipient, LocalDateTime createTime) {
    this.dependencies = dependencies;
    // The due date is computed from the current time, not from createTime, so a job built at 10:00
    // fires at 10:05.
    this.dueDate = RelativeTime.minutes(EMAIL_DEBOUNCE_TIME).resolve(Time.now());
    this.recipient = recipient;
    this.createTime = createTime;
  }

  @Override
  public void execute() {
    final ExtendedMailStore extendedMailStore = dependencies.get(ExtendedMailStore.class);

    // Get and lock all mails for a specific recipient
    List<ExtendedMail> recipientMails = extendedMailStore.lockMails(recipient, createTime);
    // Filtering runs before grouping so stale mails are deleted rather than merged into a summary.
    removeOutdatedMails(recipientMails);
    groupMails(recipientMails);

    // Send all mails of recipient
    MailService mailService = dependencies.get(MailService.class);
    // The list now holds already rendered mails plus either the single mail just rendered or the
    // grouped mail that groupMails appended in place of the unrendered ones.
    for (ExtendedMail extendedMail : recipientMails) {
      mailService.send(extendedMail.getEmail());
    }

    // And delete them from persistence
    recipientMails.forEach(extendedMailStore::delete);

    // if there are newer mails, reschedule job in 5 minutes from now
    if (extendedMailStore.hasUnlockedMailsForRecipient(recipient, createTime)) {
      // Rescheduling together with unsetDone keeps the job alive so a later run collects mails
      // that arrived while this run held its lock.
      rescheduleFor(RelativeTime.minutes(EMAIL_DEBOUNCE_TIME).resolve(Time.now()));
      unsetDone();
    }
  }

  /**
   * Mutates recipientMails in place. With one unrendered mail it renders that mail's body; with
   * two or more it removes and deletes each unrendered mail and appends one combined mail. Already
   * rendered mails are left untouched.
   */
  private void groupMails(List<ExtendedMail> recipientMails) {
    List<ExtendedMail> notRenderedMails = recipientMails.stream()
                                                 .filter(recipientMail -> !recipientMail.isRendered())
                                                 .collect(Collectors.toList());
    if (!notRenderedMails.isEmpty()) {

      // The locale comes from the first unrendered mail's user and stays set for all rendering
      // until clearLocale below.
      I18nUtil.setLocale(notRenderedMails.get(0).getUser());
      ExtendedMail extendedMail = notRenderedMails.get(0);
      // Example: one unrendered mail is rendered with its own template, while three each
      // contribute a summary block to a single grouped mail that replaces them.
      if (notRenderedMails.size() == 1) {
        Map<String, Object> context = extendedMail.getContext();
        String bodyText = TemplateLoader.renderTemplate(extendedMail.getTemplateName(), context);
        extendedMail.getEmail().bodyText(bodyText);
        extendedMail.getEmail().bodyHtml(MarkdownUtil.markdownToHtml(bodyText));

      } else {
        ExtendedMail grouped = new ExtendedMail();
        // The grouped mail reuses the first unrendered mail's Email and context, so its recipient
        // carries over while subject and bodies are overwritten.
        Email email = extendedMail.getEmail();
        email.subject(I18nUtil.i18n("{0} Notification", "Zenvolor Workflow"));
        // Besides collecting summaries, this removes every unrendered mail from recipientMails and
        // deletes it from the store.
        StringBuilder builder = buildNotificationContent(recipientMails, notRenderedMails);
        Map<String, Object> context = extendedMail.getContext();

        // The joined summaries reach the notificationBase template through this context entry.
        context.put("placeHolderForGrouping", builder.toString());
        String body = TemplateLoader.renderTemplate("notificationBase", context);
        email.bodyText(body);
        body = MarkdownUtil.markdownToHtml(body);
        email.bodyHtml(body);
        grouped.setEmail(email);
        recipientMails.add(grouped);
      }

      I18nUtil.clearLocale();
    }
  }

  /**
   * Each summary is followed by the platform line separator, so three mails yield three markdown
   * blocks before HTML conversion.
   */
  private StringBuilder buildNotificationContent(List<ExtendedMail> recipientMails, List<ExtendedMail> mailsToGroup) {
    StringBuilder builder = new StringBuilder();
    for (ExtendedMail mail : mailsToGroup) {
      String content = TemplateLoader.renderSummaryTemplate(mail.getTemplateName(), mail.getContext());
      builder.append(content + System.lineSeparator());
      recipientMails.remove(mail);
      dependencies.get(ExtendedMailStore.class).delete(mail);
    }
    return builder;
  }

  /**
   * Outdated mails are collected first and removed afterwards, so mailList is not modified during
   * the stream; each removed mail is also deleted from the store.
   */
  private void removeOutdatedMails(List<ExtendedMail> mailList) {
    ExtendedMailStore extendedMailStore = dependencies.get(ExtendedMailStore.class);
    List<ExtendedMail> outdated = mailList.stream()
                                                        .filter(this::isMailOutdated)
                                                        .collect(Collectors.toList());
    for (ExtendedMail outdatedMail : outdated) {
      mailList.remove(outdatedMail);
      extendedMailStore.delete(outdatedMail);
    }
  }

  /**
   * Mails without a task id are never outdated. Otherwise a mail is outdated when its task is
   * missing or completed, or when its user is not among the candidate users, candidate group
   * members, assignee group members or the assignee.
   */
  private boolean isMailOutdated(ExtendedMail extendedMail) {
    if (extendedMail.getTaskId() != null) {
      TaskStore store = getTaskStore();
      Task task = store.find(extendedMail.getTaskId(), extendedMail.getOrganizationId());


      if (task == null) { // Task was deleted
        return true;
      }

      if (task.isCompletedNotNull()) { // Task is completed
        return true;
      }

      List<ObjectId> candidateAndAssigneeIds = new ArrayList<>();
      if (task.getCandidateIds() != null) {
        candidateAndAssigneeIds.addAll(task.getCandidateIds());
      }

      if (task.getCandidateGroupIds() != null) {
        // Candidate groups expand to their members, so a user present only in a candidate group
        // still keeps the mail.
        List<Group> groupList = getGroupStore().findByIds(task.getCandidateGroupIds());
        groupList.stream().forEach(candidateGroup -> candidateAndAssigneeIds.addAll(candidateGroup.getUserIds()));
      }

      if (task.getAssigneeGroupId() != null) {
        Group group = getGroupStore().findById(task.getAssigneeGroupId());
        // A deleted assignee group contributes no users.
        if (group != null) {
          candidateAndAssigneeIds.addAll(group.getUserIds());
        }
      }

      if (task.getAssigneeId() != null) {
        candidateAndAssigneeIds.add(task.getAssigneeId());
      }

      // Duplicate ids in the list are harmless because only membership is checked.
      if(!candidateAndAssigneeIds.contains(extendedMail.getUser().id)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Store lookups go through overridable methods so a subclass can supply other stores.
   */
  protected TaskStore getTaskStore() {
    return dependencies.get(TaskStore.class);
  }

  protected GroupStore getGroupStore() {
    return dependencies.get(GroupStore.class);
  }

}
