/*
 * Sends each organization member a daily digest of case activity, then reschedules itself for the
 * same time on the next day. execute finds the organizations with events between yesterday's and
 * today's send time. It bulk-loads those events along with the referenced tasks, cases, workflows,
 * members and groups. For each member who accepts batch notifications, it splits the visible
 * events into those on cases the member created or takes part in, and the rest. Both lists are
 * grouped by source workflow and case through the nested EmailEvents, WorkflowEvents and
 * CaseEvents holders and rendered into one template; a mail goes out only when the member has at
 * least one involved event.
 */
package com.zenretor.model.timer.jobs;

import com.zenretor.Configuration;
import com.zenretor.db.RequestLog;
import com.zenretor.db.RequestLogger;
import com.zenretor.mail.MailService;
import com.zenretor.mail.Notifications;
import com.zenretor.model.Email;
import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.timer.Job;
import com.zenretor.product.db.stores.CaseStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.EventStore;
import com.zenretor.product.db.stores.TaskStore;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.OrganizationStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.templates.TemplateLoader;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.MarkdownUtil;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.impl.util.Time;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TypeName("batchNotifications")
public class BatchNotificationsJob extends Job {

  private static final Logger log = LoggerFactory.getLogger(BatchNotificationsJob.class);

  /** At what time should the notifications be sent? (HH-mm-ss-SSS) */
  private static Integer[] TIME = new Integer[]{ 4, 0, 0, 0 };

  /** Set the time in the day when the batch notification should be send */
  public static void setTime(int hour, int min, int sec, int ms) {
    // Each part must lie in its clock range, so setTime(24, 0, 0, 0) or a minute of 60 throws; the
    // accepted value is shared by every instance because TIME is static.
    if(
      (hour >= 0 && hour <= 23) &&
        (min >= 0 && min <= 59) &&
        (sec >= 0 && sec <= 59) &&
        (ms >= 0 && ms <= 999)
    ) {
      TIME = new Integer[]{hour, min, sec, ms};
    } else {
      throw new IllegalArgumentException("No valid time!");
    }
  }

  /**
   * Keeps the date of time and replaces its clock part with TIME; with the default 4:00:00.000, a
   * time of 15:20 becomes 04:00 of the same day.
   */
  public static LocalDateTime applyTime(LocalDateTime time) {
    if(time != null){
      return time.withTime(TIME[0], TIME[1], TIME[2], TIME[3]);
    }
    else {
      return null;
    }
  }

  /**
   * No retries are requested; execute catches its own exceptions and still schedules the next run
   * after a caught failure.
   */
  @Override
  protected Long getTotalRetries() {
    return 0L;
  }


  @Override
  public void execute() {

    final LocalDateTime now = Time.now();
    final LocalDateTime today = applyTime(now);
    // The window is one day long and ends at today's send time: a run at 15:20 covers 04:00 of the
    // previous day up to 04:00 today, while a run at 03:00 reaches 04:00 later that same day.
    final LocalDateTime yesterday = today.minusDays(1);

    // now get all the events for all the organizations

    final OrganizationStore organizationStore = dependencies.get(OrganizationStore.class);

    int mailsSent = 0;

    try {
      // Request logging is paused only around the store read and is restored in finally, even if
      // the query throws.
      RequestLog requestLog = RequestLogger.interruptLogging();
      Set<ObjectId> organizationIdsHavingEvents = null;
      try {
        organizationIdsHavingEvents = getOrganizationIdsHavingEvents(yesterday, today);
      } finally {
        RequestLogger.resumeLogging(requestLog);
      }
      // If the lookup above throws, the outer catch skips this loop, and the job still
      // reschedules.
      for (ObjectId organizationId : organizationIdsHavingEvents) {
        Organization organization = null;
        List<Event> events = new LinkedList<Event>();
        Map<ObjectId, Task> tasks = new HashMap<ObjectId, Task>();
        Map<ObjectId, Case> cases = new HashMap<ObjectId, Case>();
        Map<WorkflowId, EditorWorkflow> workflows = new HashMap<WorkflowId, EditorWorkflow>();
        Map<ObjectId, User> users = new HashMap<ObjectId, User>();
        Map<ObjectId, Group> groups = new HashMap<ObjectId, Group>();

        // Each organization's data is loaded on its own; a failure leaves the maps empty or partly
        // filled, so with no events, or with no cases loaded, nothing is sent for that
        // organization.
        requestLog = RequestLogger.interruptLogging();
        try {
          organization = organizationStore.findById(organizationId);
          events = findEvents(organizationId, yesterday, today);
          tasks = getTasks(events);
          cases = getCases(events);
          workflows = getWorkflows(organizationId, events, cases);
          users = getUsers(organization);
          groups = getGroupNames(organization);
        } catch(Throwable t) {
          RequestLogger.resumeLogging(requestLog);
          log.error("Error getting notification data", t);
        }
        finally {
          RequestLogger.resumeLogging(requestLog);
        }
        if (organization != null && events != null && ! events.isEmpty()) {
          // A member missing from users gives a null recipient, which userWantsBatchNotifications
          // rejects.
          for (ObjectId userId : organization.memberIds) {
            User recipient = users.get(userId);

            if(userWantsBatchNotifications(recipient)) {
              try {
                List<Event> eventsInvolved = new ArrayList<Event>();
                List<Event> eventsNotInvolved = new ArrayList<Event>();
                // Each event lands in at most one list; events without a loaded, viewable case, or
                // with a task the recipient may not view, are dropped.
                for (Event event : events) {
                  Case caze = cases.get(event.caseId);
                  Task task = tasks.get(event.taskId);
                  if (isVisible(organization, recipient, event, caze, task)) {
                    if (involvedInEvent(organization, recipient, event, caze)) {
                      eventsInvolved.add(event);
                    } else {
                      eventsNotInvolved.add(event);
                    }
                  }
                }

                // Events the recipient is not involved in never trigger a mail on their own; they
                // only appear in a digest that already has involved events.
                if (!eventsInvolved.isEmpty()) {

                  // render the mail in the recipient's locale
                  I18nUtil.setLocale(recipient);

                  List<String> recipientEventsList = new ArrayList<String>();
                  // Separate calls build separate groupings, so involved and other events appear
                  // in different sections, each grouped by workflow and then by case.
                  addEventsCategorized(organization, recipient, recipientEventsList, eventsInvolved, tasks, cases, workflows, users, groups);

                  List<String> otherEventsList = new ArrayList<String>();
                  addEventsCategorized(organization, recipient, otherEventsList, eventsNotInvolved, tasks, cases, workflows, users, groups);

                  // generate the mail body text

                  Map<String, Object> context = new HashMap<String, Object>();
                  context.put("APPLICATION_NAME", "Sample App");
                  context.put("organization", organization);
                  context.put("userName", Notifications.getRecipientName(recipient));
                  context.put("recipientEvents", recipientEventsList);
                  context.put("otherEvents", otherEventsList);
                  context.put("signature", Notifications.getSignature(organization));
                  Configuration configuration = dependencies.get(Configuration.class);
                  context.put("unsubscribeLink", configuration.getBaseUrl() + "/profile");

                  // The same rendered text is sent as plain text and, converted from Markdown, as
                  // HTML.
                  String bodyText = TemplateLoader.renderTemplate("batchNotificationMail", context);

                  // send mail to user
                  MailService mailService = dependencies.get(MailService.class);

                  Email dailyDigest = new Email()
                    .to(Lists.newArrayList(recipient.getMailAddressText()))
                    .from(Lists.newArrayList(mailService.getNotificationSenderAddress(organization.getName())))
                    .subject(I18nUtil.i18n("{0} daily updates", organization.getName()))
                    .bodyText(bodyText)
                    .bodyHtml(MarkdownUtil.getInstance().markdownToHtml(bodyText));
                  I18nUtil.clearLocale();
                  log.debug("Sending daily digest to " + recipient.getMailAddressText());

                  mailService.send(dailyDigest);

                  // Counted only after send returns; a failure for one recipient is logged below,
                  // and the loop moves on to the next member.
                  mailsSent++;
                }
              } catch(Exception e) {
                log.error("Couldn't create batch notification mail for " + recipient.emailAddress, e);
              }
            }
          }
        }
      }
      log.debug(BatchNotificationsJob.class.getSimpleName() + " sent " + mailsSent + " batch notifications");
    } catch(Exception e) {
      log.error("Exception in " + BatchNotificationsJob.class.getSimpleName(), e);
    }

    // Because today already carries the configured time, the next run is exactly one day after
    // today's send time, e.g. 04:00 tomorrow, however late this run started.
    final LocalDateTime tomorrow4am = today.plusDays(1);
    rescheduleFor(tomorrow4am);
  }

  /**
   * Null recipients are skipped; otherwise the user's batchNotifications preference decides,
   * looked up with true passed to hasPref.
   */
  private boolean userWantsBatchNotifications(User user) {
    if(user == null) {
      return false;
    }
    return user.hasPref("batchNotifications", true);
  }

  /**
   * A new EmailEvents for each call keeps the grouping of one list apart from the other; lines are
   * appended to eventStringList in place.
   */
  private void addEventsCategorized(Organization organization, User recipient, List<String> eventStringList, List<Event> events, Map<ObjectId, Task> tasks, Map<ObjectId, Case> cases, Map<WorkflowId, EditorWorkflow> workflows, Map<ObjectId, User> users, Map<ObjectId, Group> groups) {
    EmailEvents emailEvents = new EmailEvents();
    for (Event event: events) {
      emailEvents.add(event, tasks, cases, workflows);
    }
    emailEvents.appendTo(organization, recipient, users, tasks, cases, groups, eventStringList);
  }

  /**
   * Task ids come from the events that have one and are fetched in a single findByIds call, with
   * no store call when there are none. An event whose task is not found maps to null, which
   * isVisible treats as visible.
   */
  private Map<ObjectId, Task> getTasks(List<Event> events) {
    List<ObjectId> taskIds = new ArrayList<ObjectId>();
    for (Event event: events) {
      if (event.taskId != null) {
        taskIds.add(event.taskId);
      }
    }
    Map<ObjectId, Task> tasks = new HashMap<ObjectId, Task>();
    if (! taskIds.isEmpty()) {
      TaskStore taskStore = dependencies.get(TaskStore.class);
      List<Task> taskList = taskStore.findByIds(taskIds);
      for (Task task: taskList) {
        tasks.put(task.getId(), task);
      }
    }
    return tasks;
  }

  /**
   * Same bulk lookup as getTasks, keyed by case id; an event whose case is not found is later
   * treated as not visible.
   */
  private Map<ObjectId, Case> getCases(List<Event> events) {
    List<ObjectId> caseIds = new ArrayList<ObjectId>();
    for (Event event: events) {
      if (event.caseId != null) {
        caseIds.add(event.caseId);
      }
    }
    Map<ObjectId, Case> cases = new HashMap<ObjectId, Case>();
    if (! caseIds.isEmpty()) {
      CaseStore caseStore = dependencies.get(CaseStore.class);
      List<Case> casesList = caseStore.findByIds(caseIds);
      for (Case caze: casesList) {
        cases.put(caze.getId(), caze);
      }
    }
    return cases;
  }

  /**
   * Workflow ids come from each event's case sourceWorkflowId, with duplicates removed by the set,
   * and are looked up within the organization. EmailEvents.add later finds entries with a
   * WorkflowId built from the ObjectId's string form.
   */
  private Map<WorkflowId, EditorWorkflow> getWorkflows(ObjectId organizationId, List<Event> events, Map<ObjectId, Case> cases) {
    Map<WorkflowId, EditorWorkflow> workflows = new HashMap<WorkflowId, EditorWorkflow>();
    Set<ObjectId> editorWorkflowIds = new HashSet<ObjectId>();
    for (Event event: events) {
      ObjectId editorWorkflowId = getEditorWorkflowId(event, cases);
      if (editorWorkflowId != null) {
        editorWorkflowIds.add(editorWorkflowId);
      }
    }
    List<EditorWorkflow> workflowList;
    if (! editorWorkflowIds.isEmpty()) {
      EditorWorkflowStore editorWorkflowStore = dependencies.get(EditorWorkflowStore.class);
      workflowList = editorWorkflowStore.findByIds(organizationId, editorWorkflowIds);
    }
    else {
      workflowList = Collections.emptyList();
    }
    for (EditorWorkflow editorWorkflow: workflowList) {
      workflows.put(editorWorkflow.getId(), editorWorkflow);
    }
    return workflows;
  }

  /**
   * Loads every member once per organization; the map serves both as the recipient lookup and as
   * the actor lookup for event texts.
   */
  private Map<ObjectId, User> getUsers(Organization organization) {
    Map<ObjectId, User> users = new HashMap<ObjectId, User>();
    if (organization != null) {
      UserStore userStore = dependencies.get(UserStore.class);
      List<User> userList = userStore.findByIds(organization.memberIds);
      for (User user: userList) {
        users.put(user.getId(), user);
      }
    }
    return users;
  }

  /**
   * Loads all groups of the organization, keyed by id, for use when rendering event texts.
   */
  private Map<ObjectId, Group> getGroupNames(Organization organization) {
    Map<ObjectId, Group> groups = new HashMap<ObjectId, Group>();
    if (organization != null) {
      GroupStore groupStore = dependencies.get(GroupStore.class);
      List<Group> groupList = groupStore.findAllGroupNames(organization.getId());
      for (Group group: groupList) {
        groups.put(group.getId(), group);
      }
    }
    return groups;
  }
  /**
   * Called only after isVisible has passed, so caze is not null here. Participants are checked
   * only when the list exists, and view access is still required.
   */
  private boolean involvedInEvent(Organization organization, User user, Event event, Case caze) {
    // User is involved if case has been created by them or is a participant
    boolean creator = user.id.equals(caze.getCreatorId());
    boolean participant = caze.getParticipants() != null && caze.hasParticipant(user.id);

    return (creator || participant) && caze.hasAccess(organization, user, "view");
  }

  /**
   * A case is required and must be viewable; a task is optional and must be viewable only when it
   * is present.
   */
  private boolean isVisible(Organization organization, User user, Event event, Case caze, Task task) {
    boolean isCaseVisible = caze != null && caze.hasAccess(organization, user, "view");
    boolean isTaskVisible = task == null || task.hasAccess(organization, user, "view");

    return isCaseVisible && isTaskVisible;
  }

  private List<Event> findEvents(ObjectId organizationId, LocalDateTime yesterday, LocalDateTime today) {
    EventStore eventStore = dependencies.get(EventStore.class);
    return eventStore.findInTimeSpan(organizationId, yesterday, today);
  }

  /**
   * The set removes any duplicate ids the store returns.
   */
  private Set<ObjectId> getOrganizationIdsHavingEvents(LocalDateTime yesterday, LocalDateTime today) {
    EventStore eventStore = dependencies.get(EventStore.class);
    Set<ObjectId> organizationIdsHavingEvents = new HashSet<ObjectId>();
    organizationIdsHavingEvents.addAll(eventStore.findDistinctOrganizationIdsInTimeSpan(yesterday, today));
    return organizationIdsHavingEvents;
  }

  /**
   * Top grouping level: one WorkflowEvents per source workflow, plus one bucket for events whose
   * case has no source workflow.
   */
  static class EmailEvents {
    Map<ObjectId, WorkflowEvents> workflowEventsById = new HashMap<ObjectId, WorkflowEvents>();
    WorkflowEvents nonWorkflowEvents = new WorkflowEvents();

    public void add(Event event, Map<ObjectId, Task> tasks, Map<ObjectId, Case> cases, Map<WorkflowId, EditorWorkflow> workflows) {
      ObjectId editorWorkflowId = getEditorWorkflowId(event, cases);
      WorkflowEvents workflowEvents;
      if (editorWorkflowId != null) {
        workflowEvents = workflowEventsById.get(editorWorkflowId);
        if (workflowEvents == null) {
          workflowEvents = new WorkflowEvents();
          // The workflow is looked up once, when the group is first created; it stays null if
          // getWorkflows did not load it, and CaseEvents then leaves out the process name.
          workflowEvents.workflow = workflows.get(new WorkflowId(editorWorkflowId.toString()));
          workflowEventsById.put(editorWorkflowId, workflowEvents);
        }
      }
      else {
        if (nonWorkflowEvents == null) {
          nonWorkflowEvents = new WorkflowEvents();
        }
        workflowEvents = nonWorkflowEvents;
      }
      workflowEvents.add(event, cases, workflows);
    }

    public void appendTo(Organization organization, User user, Map<ObjectId, User> users, Map<ObjectId, Task> tasks, Map<ObjectId, Case> cases, Map<ObjectId, Group> groups, List<String> eventStringList) {
      // Workflow groups come out in HashMap order, which is unspecified; the group without a
      // workflow is appended last.
      for (WorkflowEvents workflowEvents: workflowEventsById.values()) {
        workflowEvents.appendTo(organization, user, users, tasks, cases, groups, eventStringList);
      }
      nonWorkflowEvents.appendTo(organization, user, users, tasks, cases, groups, eventStringList);
    }
  }

  /**
   * Parses the case's sourceWorkflowId; a string that is not a valid ObjectId makes the ObjectId
   * constructor throw IllegalArgumentException.
   */
  private static ObjectId getEditorWorkflowId(Event event, Map<ObjectId, Case> cases) {
    Case caze = cases.get(event.caseId);
    if (caze != null && caze.getSourceWorkflowId() != null) {
      return new ObjectId(caze.getSourceWorkflowId());
    }
    else {
      return null;
    }
  }

  /**
   * Second grouping level: events of one workflow, grouped per case; an event whose case was not
   * loaded is dropped.
   */
  static class WorkflowEvents {
    EditorWorkflow workflow;
    Map<ObjectId, CaseEvents> caseEventsById = new HashMap<ObjectId, CaseEvents>();

    public void add(Event event, Map<ObjectId, Case> cases, Map<WorkflowId, EditorWorkflow> workflows) {
      Case caze = cases.get(event.caseId);
      if (caze != null) {
        CaseEvents caseEventList = caseEventsById.get(caze.getId());
        if (caseEventList == null) {
          caseEventList = new CaseEvents();
          caseEventList.caze = caze;
          caseEventsById.put(caze.getId(), caseEventList);
        }
        caseEventList.add(event);
      }
    }

    public void appendTo(Organization organization, User recipient, Map<ObjectId, User> users, Map<ObjectId, Task> tasks, Map<ObjectId, Case> cases, Map<ObjectId, Group> groups, List<String> eventStringList) {
      for (CaseEvents caseEvents: caseEventsById.values()) {
        caseEvents.appendTo(organization, recipient, workflow, users, tasks, groups, eventStringList);
      }
    }
  }

  static class CaseEvents {
    Case caze;
    /**
     * Events are listed oldest first; as in any TreeSet, events the comparator ranks equal are
     * kept only once.
     */
    Set<Event> events = new TreeSet<Event>(Event.COMPARATOR_TIME_ASCENDING);

    public void add(Event event) {
      events.add(event);
    }

    public void appendTo(Organization organization, User recipient, EditorWorkflow workflow, Map<ObjectId, User> users, Map<ObjectId, Task> tasks, Map<ObjectId, Group> groups, List<String> eventStringList) {

      // The header names the case and, when known, the process; caze is never null for instances
      // built by WorkflowEvents.add.
      if (caze != null && workflow != null) {
        eventStringList.add(I18nUtil.i18n("Case ''{0}'' / Process ''{1}''", caze.getName(), workflow.getName()));
      } else if (caze != null) {
        eventStringList.add(I18nUtil.i18n("Case ''{0}''", caze.getName()));
      } else if (workflow != null) {
        eventStringList.add(I18nUtil.i18n("Process ''{0}''", workflow.getName()));
      }
      eventStringList.add("");

      // Each event becomes an indented bullet; a null text skips the event, and a failing event is
      // logged without stopping the others.
      for (Event event: events) {
        try {
        User actor = users.get(event.userId);
        Task task = tasks.get(event.taskId);
        String eventText = event.getBatchNotificationText(organization, actor, this.caze, task, recipient, users, groups);
        if (eventText != null) {
          eventStringList.add("  * "+ eventText);
        }
        } catch(Exception e) {
          log.error("Couldn't get batch notification text for event " + event.id, e);
        }
      }
      // The trailing single-space line separates this case block from the next one.
      eventStringList.add(" ");
    }
  }
}
