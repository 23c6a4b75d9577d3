/*
 * Sends an email as an asynchronous workflow activity. parse turns the model's recipient lists,
 * attachments, subject, bodies and sender name into bindings and text templates, and records the
 * owning organization. execute evaluates these for the instance and expands user and group ids
 * into formatted addresses through UserStore and GroupStore. It then builds an Email and hands it
 * to MailService. While the templates are resolved, the request time zone is set from the
 * recipients or the organization and is reset afterwards. A SendEmailEvent collects errors and
 * notes, is stored in EventStore, and the instance then moves onwards.
 */
package com.zenretor.product.activities;

import com.zenretor.mail.MailService;
import com.zenretor.model.Email;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.events.SendEmailEvent;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.MarkdownUtil;
import com.zenretor.util.TimeUtil;
import com.zenretor.workflow.api.workflow.AbstractWorkflow;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.activity.AbstractActivityType;
import com.zenretor.workflow.impl.template.Hint;
import com.zenretor.workflow.impl.template.TextTemplate;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;

public class EmailTaskImpl extends AbstractActivityType<EmailTask> {

  /**
   * Each role (to, cc, bcc, reply-to) has three sources: literal addresses, user ids and group
   * ids. All three are merged at execute.
   */
  protected List<BindingImpl<String>> toEmailAddresses;
  protected List<BindingImpl<ObjectId>> toUserIds;
  protected List<BindingImpl<ObjectId>> toGroupIds;

  protected List<BindingImpl<String>> ccEmailAddresses;
  protected List<BindingImpl<ObjectId>> ccUserIds;
  protected List<BindingImpl<ObjectId>> ccGroupIds;

  protected List<BindingImpl<String>>  bccEmailAddresses;
  protected List<BindingImpl<ObjectId>> bccUserIds;
  protected List<BindingImpl<ObjectId>> bccGroupIds;

  protected TextTemplate subject;
  protected TextTemplate bodyText;
  protected TextTemplate bodyHtml;

  protected List<BindingImpl<ObjectId>> attachmentFileIds;
  
  protected List<BindingImpl<String>>  replyToEmailAddresses;
  protected List<BindingImpl<ObjectId>> replyToUserIds;
  protected List<BindingImpl<ObjectId>> replyToGroupIds;

  protected TextTemplate senderName;
  
  protected String activityName;
  /**
   * Taken from the parsed workflow. It scopes group lookups and is stamped on each mail.
   */
  protected ObjectId organizationId;

  public EmailTaskImpl() {
    super(EmailTask.class);
  }

  @Override
  public void execute(ActivityInstanceImpl activityInstance) {
    // getValues evaluates the bindings for this instance.
    List<String> toEmailAddresses = activityInstance.getValues(this.toEmailAddresses);
    List<ObjectId> toUserIds = activityInstance.getValues(this.toUserIds);
    List<ObjectId> toGroupIds = activityInstance.getValues(this.toGroupIds);

    List<String> ccEmailAddresses = activityInstance.getValues(this.ccEmailAddresses);
    List<ObjectId> ccUserIds = activityInstance.getValues(this.ccUserIds);
    List<ObjectId> ccGroupIds = activityInstance.getValues(this.ccGroupIds);

    List<String> bccEmailAddresses = activityInstance.getValues(this.bccEmailAddresses);
    List<ObjectId> bccUserIds = activityInstance.getValues(this.bccUserIds);
    List<ObjectId> bccGroupIds = activityInstance.getValues(this.bccGroupIds);
    
    List<String> replyToEmailAddresses = activityInstance.getValues(this.replyToEmailAddresses);
    List<ObjectId> replyToUserIds = activityInstance.getValues(this.replyToUserIds);
    List<ObjectId> replyToGroupIds = activityInstance.getValues(this.replyToGroupIds);
    
    List<ObjectId> attachmentFileIds = activityInstance.getValues(this.attachmentFileIds);
    
    logMessages(toEmailAddresses, toUserIds, toGroupIds, ccEmailAddresses, ccUserIds, ccGroupIds, bccEmailAddresses, bccUserIds, bccGroupIds,
            replyToEmailAddresses, replyToUserIds, replyToGroupIds, attachmentFileIds);

    Email mail = new Email();
    // The id is created up front so the event can refer to the mail before it is sent.
    mail.id = new ObjectId();
    mail.organizationId = this.organizationId;
    MailService mailService = resolve(MailService.class);
    SendEmailEvent event = new SendEmailEvent(activityInstance,mail.id);
    
    mail.from = new ArrayList<>();
    // The address comes from MailService, with the resolved sender-name template passed in; a
    // missing template passes null.
    mail.from.add(mailService.getNewNotificationSenderAddress(resolve(senderName, activityInstance)));
    // One shared set is filled by all four resolve calls, so it holds user ids from to, reply-to,
    // cc and bcc. setTimeZone uses it to pick a zone.
    Set<ObjectId> recipientIds = new HashSet<>();
    mail
      .to(resolveEmailAddresses(toEmailAddresses, toUserIds, toGroupIds, activityInstance, event, recipientIds))
      .replyTo(resolveEmailAddresses(replyToEmailAddresses, replyToUserIds, replyToGroupIds, activityInstance, event, recipientIds))
      .cc(resolveEmailAddresses(ccEmailAddresses, ccUserIds, ccGroupIds, activityInstance, event, recipientIds) )
      .bcc(resolveEmailAddresses(bccEmailAddresses, bccUserIds, bccGroupIds, activityInstance, event, recipientIds));
    
    // The zone is set on the request context before the subject and bodies are resolved and reset
    // after them, so template rendering runs under the chosen zone.
    setTimeZone(mail, recipientIds);
    
    mail.subject = resolve(subject, activityInstance);
    mail.bodyText = resolve(bodyText, activityInstance);
    
    // The HTML body is the resolved template passed through the Markdown converter. With no
    // template there is no HTML body.
    String renderedBodyHtml = resolve(bodyHtml, activityInstance);
    if (renderedBodyHtml != null) {
      mail.bodyHtml = MarkdownUtil.markdownToHtml(renderedBodyHtml);
    }
    RequestContext.current().resetTimeZone();
    if (attachmentFileIds != null) {
      mail.attachmentIds = attachmentFileIds;
    }
    // Tags the mail with the id of the source workflow.
    mail.source("process-"+activityInstance.getWorkflow().getSourceWorkflowId());

    try {
      // resolveEmailAddresses returns null for an empty result, so this covers both cases. Mail
      // without a to recipient is not sent and is recorded as an error; cc-only mail also falls
      // here.
      if (mail.to != null && !mail.to.isEmpty()) {
        mailService.send(mail);
      } else {
        event.error = true;
        event.addLog("No mail was sent because there are no recipients.");
      }
    } catch (Exception e) {
      event.error = true;
      event.addLog(e.getMessage());
    }
    EventStore eventStore = resolve(EventStore.class);
    eventStore.insert(event);
    
    activityInstance.onwards();
  }

  /**
   * A missing template resolves to null rather than throwing.
   */
  protected String resolve(TextTemplate textTemplate, ActivityInstanceImpl activityInstance) {
    return textTemplate!=null ? textTemplate.resolve(activityInstance) : null;
  }
  
  /**
   * Merges one role's sources into a list of addresses. Literal addresses are deduplicated through
   * a HashSet, so their order is not kept. User ids and group members share one set, so a user
   * named both directly and through a group appears once; they are also added to recipientIds. An
   * empty result returns null.
   */
  protected List<String> resolveEmailAddresses(List<String> emailAddresses, List<ObjectId> userIds, List<ObjectId> groupIds, ActivityInstanceImpl activityInstance, SendEmailEvent event, Set<ObjectId> recipientIds) {
    List<String> allEmailAddresses = new LinkedList<>();

    if (emailAddresses!=null) {
      allEmailAddresses.addAll(new HashSet<String>(emailAddresses));
    }

    Set<ObjectId> mailToUserIds = new HashSet<>();
    if (userIds!=null) {
      mailToUserIds.addAll(userIds);
      recipientIds.addAll(userIds);
    }
    
    if (groupIds!=null) {
      // Collect all the users for the given group ids
      GroupStore groupStore = resolve(GroupStore.class);
      // Group membership is looked up only within this activity's organization.
      List<ObjectId> groupUserIds = groupStore.findDistinctUserIdsByGroupIds(organizationId, groupIds);
      mailToUserIds.addAll(groupUserIds);
      recipientIds.addAll(groupUserIds);
    }
    
    // Convert all users to their email addresses
    addEmailAddresses(allEmailAddresses, mailToUserIds, this.organizationId, event);
    return allEmailAddresses.isEmpty() ? null : allEmailAddresses;
  }
  
  private void addEmailAddresses(List<String> emailAddresses, Collection<ObjectId> userIds, ObjectId organizationId, SendEmailEvent sendEmailEvent) {
    
    // Nothing to look up; the store is not called.
    if ( (userIds==null) || userIds.isEmpty() ) {
      return;
    }
    
    UserStore userStore = resolve(UserStore.class);
    List<User> users = userStore.findStubByIds(userIds);
    // Starts with every requested id; each id the store returns is removed, leaving the missing
    // ones.
    Set<ObjectId> userIdsNotFound = new HashSet<>(userIds);
    
    if (users!=null) {
      for (User user : users) {
        Iterator<String> emailIter = emailAddresses.iterator();
        while (emailIter.hasNext()) {
          String email = emailIter.next();
          if (email.equalsIgnoreCase(user.emailAddress)) {
            emailIter.remove();
            break;
          }
        }
        emailAddresses.add(user.getFullName()+" <"+user.emailAddress+">");
        userIdsNotFound.remove(user.id);
      }
    }
    if (!userIdsNotFound.isEmpty()) {
      sendEmailEvent.addLog("Could not find users " + userIdsNotFound);
    }
  }

  /**
   * Picks one zone for rendering. With one recipient user and one to address, that user's zone is
   * used. With several, where the to count equals the user count and all users share a zone, that
   * shared zone is used. For example, two to users both in Europe/Berlin give Berlin, but adding a
   * cc user makes the counts 2 and 3, so the organization zone applies.
   */
  private void setTimeZone(Email mail, Set<ObjectId> mailToUserIds) {
    // With no to list, the context zone is left unchanged.
    if (mail.to==null || mailToUserIds==null) {
      return;      
    }
    
    DateTimeZone timeZone = null;
    
    if (mailToUserIds.size()==1 && mail.to.size()==1) {
      timeZone = getTimeZoneFromUser(getUserObjectIdForFirstEntry(mailToUserIds));
    }
    else if (mail.to.size()==mailToUserIds.size() && mailToUserIds.size()>1 && mail.to.size()>1) {
      //check if all users have same timezone
      if (hasUsersSameTimeZone(mailToUserIds)) {
          timeZone = getTimeZoneFromUser(getUserObjectIdForFirstEntry(mailToUserIds));
      }
    }

    // Falls back to the zone of the request's authenticated organization.
    if(timeZone==null) {
      Organization organization= RequestContext.current().getAuthenticatedOrganization();
      timeZone = TimeUtil.getOrganizationTimeZone(organization);
    }
    RequestContext.current().setTimeZone(timeZone);
  }
  
  /**
   * Uses the first user's zone as the base and returns false as soon as any user has no zone or a
   * different one. The base user is also compared with itself in the loop.
   */
  private boolean hasUsersSameTimeZone(Set<ObjectId> mailToUserIds) {
    ObjectId objectId = getUserObjectIdForFirstEntry(mailToUserIds);
    User user = resolve(UserStore.class).findById(objectId);
    if(user == null) {
      return false;
    }
    DateTimeZone baseTimeZone = TimeUtil.getUserTimeZone(user);
    if(baseTimeZone == null) {
      return false;
    }
    for (ObjectId userObjectId : mailToUserIds) {
      user = resolve(UserStore.class).findById(userObjectId);
      DateTimeZone timeZone = TimeUtil.getUserTimeZone(user);
      if(timeZone == null) {
        return false;
      }
      if(!timeZone.equals(baseTimeZone)) {
        return false;
      }
    }
    return true;
  }
  
  private ObjectId getUserObjectIdForFirstEntry(Set<ObjectId> mailToUserIds) {
    // HashSet order is unspecified, so "first" is any member. It is only used when the set holds
    // one user or all users share a zone.
    return (ObjectId) mailToUserIds.toArray()[0];
  }
  
  /**
   * Falls back to the organization zone when the user is missing or has no zone set.
   */
  private DateTimeZone getTimeZoneFromUser(ObjectId userObjectId){
    User user = resolve(UserStore.class).findById(userObjectId);
    DateTimeZone userTimeZone;
    if(user != null) {
      userTimeZone = TimeUtil.getUserTimeZone(user);
      if(userTimeZone != null) {
        return userTimeZone;
      }
    } 
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    return TimeUtil.getOrganizationTimeZone(organization);
  }

  /**
   * Debug-only trace covering to and reply-to recipients, subject, bodies and attachments. The
   * templates are logged as objects, not as resolved text.
   */
  private void logMessages(List<String> toEmailAddresses, List<ObjectId> toUserIds, List<ObjectId> toGroupIds, List<String> ccEmailAddresses, List<ObjectId> ccUserIds, List<ObjectId> ccGroupIds, List<String> bccEmailAddresses, List<ObjectId> bccUserIds, List<ObjectId> bccGroupIds,
          List<String> replyToEmailAddresses, List<ObjectId> replyToUserIds, List<ObjectId> replyToGroupIds, List<ObjectId> attachmentFileIds) {
    log.debug("sending email " + (activityName!=null ? activityName : ""));
    if (toUserIds!=null) log.debug("to (toUserIds) " + toUserIds);
    if (toGroupIds!=null) log.debug("to (toGroupIds) " + toGroupIds);
    if (toEmailAddresses!=null) log.debug("to (toEmailAddresses) " + toEmailAddresses);
    if (replyToUserIds!=null) log.debug("replyTo (replyToUserIds) " + replyToUserIds);
    if (replyToGroupIds!=null) log.debug("replyTo (replyToGroupIds) " + replyToGroupIds);
    if (replyToEmailAddresses!=null) log.debug("replyTo (replyToEmailAddresses) " + replyToEmailAddresses);
    if (subject!=null) log.debug("subject " + subject);
    if (bodyText!=null) log.debug("messageText " + bodyText);
    if (bodyHtml!=null) log.debug("messageHtml " + bodyHtml);
    if (attachmentFileIds!=null) log.debug("attachments (attachmentFileIds) " + attachmentFileIds);
  }
  
  @Override
  public void parse(ActivityImpl activityImpl, EmailTask activity, WorkflowParser parser) {
    super.parse(activityImpl, activity, parser);
    this.activityName = activity.getName();
    // The first element on the parser's context stack is the workflow being parsed; the
    // organization id is read from it.
    this.organizationId = Organization.getOrganizationIdObjectId((AbstractWorkflow) parser.contextStack.firstElement().element);
    
    // The second argument names the property each binding list comes from.
    this.toEmailAddresses = parser.parseBindings(activity.toEmailAddresses,"toEmailAddresses");
    this.toUserIds = parser.parseBindings(activity.toUserIds,"toUserIds");
    this.toGroupIds = parser.parseBindings(activity.toGroupIds, "toGroupIds");

    this.ccEmailAddresses = parser.parseBindings(activity.ccEmailAddresses, "ccEmailAddresses");
    this.ccUserIds = parser.parseBindings(activity.ccUserIds,"ccUserIds");
    this.ccGroupIds = parser.parseBindings(activity.ccGroupIds,"ccGroupIds");

    this.bccEmailAddresses = parser.parseBindings(activity.bccEmailAddresses,"bccEmailAddresses");
    this.bccUserIds = parser.parseBindings(activity.bccUserIds,"bccUserIds");
    this.bccGroupIds = parser.parseBindings(activity.bccGroupIds, "bccGroupIds");

    this.attachmentFileIds = parser.parseBindings(activity.attachmentFileIds, "attachmentFileIds");

    this.replyToEmailAddresses = parser.parseBindings(activity.replyToEmailAddresses, "replyToEmailAddresses");
    this.replyToUserIds = parser.parseBindings(activity.replyToUserIds,"replyToUserIds");
    this.replyToGroupIds = parser.parseBindings(activity.replyToGroupIds, "replyToGroupIds");

    this.subject = parser.parseTextTemplate(activity.getSubject(), Hint.EMAIL, Hint.EMAIL_SUBJECT, Hint.SHORT);
    this.bodyText = parser.parseTextTemplate(activity.getBodyText(), Hint.EMAIL, Hint.EMAIL_BODY_TEXT);
    // Parsed from the same body text as bodyText, but with HTML hints; execute converts its result
    // from Markdown.
    this.bodyHtml = parser.parseTextTemplate(activity.getBodyText(), Hint.EMAIL,Hint.EMAIL_BODY_HTML, Hint.HTML);
    this.senderName = parser.parseTextTemplate(activity.getSenderName(), Hint.EMAIL, Hint.SHORT);
  }

  @Override
  public boolean isAsync(ActivityInstanceImpl activityInstance) {
    // Reports every instance as asynchronous to the workflow engine.
    return true;
  }
}
