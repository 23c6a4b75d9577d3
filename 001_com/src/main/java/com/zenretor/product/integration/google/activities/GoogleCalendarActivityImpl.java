/*
 * Creates a Google Calendar event from a workflow activity. parse reads the attendee, date and
 * summary bindings and the calendar id from the activity definition. validateConfiguration checks
 * them for a running instance, and execute builds a Google Event from the resolved attendees,
 * times and summary and sends it through GoogleDriveService. The resolved values are also recorded
 * on the GoogleCalendarEvent, which keeps attendees, dates, invalid addresses, errors and the
 * created event's link. The fields are set only by parse, so parse must run before validation or
 * execution.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.Link;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.identity.GroupStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.google.GoogleDriveService;
import com.zenretor.product.integration.google.events.GoogleCalendarEvent;
import com.zenretor.product.integration.google.exceptions.GoogleException;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.CollectionUtil;
import com.zenretor.util.MailUtil;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.workflow.ActivityImpl;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflowinstance.ActivityInstanceImpl;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.EventDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.bson.types.ObjectId;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class GoogleCalendarActivityImpl extends AbstractGoogleActivityImpl<GoogleCalendarActivity, GoogleCalendarEvent> {

    /**
     * Attendee bindings that may resolve to several values each; resolveAttendees merges all three
     * kinds into one attendee list.
     */
    protected List<BindingImpl<String>> emailAttendees;
    protected List<BindingImpl<ObjectId>> userAttendeeIds;
    protected List<BindingImpl<ObjectId>> groupAttendeeIds;
    /**
     * Read from the activity configuration map; it stays null when the activity has no
     * configuration, which makes validation fail.
     */
    private String calendarId;
    private BindingImpl<String> eventSummary;
    private BindingImpl<LocalDateTime> startDate;
    private BindingImpl<LocalDateTime> endDate;

    public GoogleCalendarActivityImpl() {
        super(GoogleCalendarActivity.class);
    }

    @Override
    protected boolean validateConfiguration(ActivityInstanceImpl activityInstance, GoogleCalendarEvent event) {
        // Every check below runs even after an earlier one fails, so each missing setting gets its
        // own log line.
        boolean valid = super.validateConfiguration(activityInstance, event);

        if (calendarId == null) {
            event.addLog("No Calendar was selected.");
            event.error = true;
            valid = false;
        }

        LocalDateTime start = (LocalDateTime) activityInstance.getValue(startDate);
        LocalDateTime end = (LocalDateTime) activityInstance.getValue(endDate);
        
        if (start == null) {
            event.addLog("There was no start date set.");
            event.error = true;
            valid = false;
        }        

        if (end == null) {
            event.addLog("There was no end date set.");
            event.error = true;
            valid = false;
        }
        
        
        // The order check runs only when everything so far is valid, which guarantees start and
        // end are non-null before isBefore is called.
        if (valid && endDateIsBeforeStartDate(start, end)) {
            event.logs = "Selected end date was before start date.";
            event.error = true;
            valid = false;
        }
        
        return valid;
    }
    
    

    @Override
    protected boolean execute(ActivityInstanceImpl activityInstance, GoogleCalendarEvent zenretorEvent, GoogleDriveService googleDriveService, GoogleDriveAccount googleDriveAccount) {

        try {
            Event googleCalendarEvent = new Event();

            // Attendees, times and summary are each resolved from the instance and copied onto
            // both the Google event and the process event before the single call to Google.
            setEventAttendees(activityInstance, googleCalendarEvent, zenretorEvent);
            setEventTimes(googleCalendarEvent, zenretorEvent, activityInstance);
            setEventSummary(googleCalendarEvent, zenretorEvent, activityInstance);

            Event createdEvent = googleDriveService.addEventToCalendar(googleDriveAccount, calendarId, googleCalendarEvent);

            //Try to set the correct link from Google.
            zenretorEvent.googleEventId(createdEvent.getId())
                    .calendarEventSummary(googleCalendarEvent.getSummary())
                    .link(new Link()
                            .url(createdEvent.getHtmlLink())
                            .name(createdEvent.getSummary()));

        } catch (GoogleException e) {
            zenretorEvent.error = true;
            zenretorEvent.addLog(e.getErrorMessage());
        }
        return true;
    }
    
    @Override
    protected GoogleCalendarEvent createEvent(ActivityInstanceImpl activityInstance) {
        return new GoogleCalendarEvent(activityInstance);
    }

    private void setEventSummary(Event googleCalendarEvent, GoogleCalendarEvent processEvent, ActivityInstanceImpl activityInstance) {
        if (eventSummary != null) {
            // The summary is optional: with no binding the Google event gets no summary.
            String resolvedTemplate = (String) activityInstance.getValue(eventSummary.expression);
            googleCalendarEvent.setSummary(resolvedTemplate);
            processEvent.calendarEventSummary(resolvedTemplate);
        }
    }

    private void setEventTimes(Event googleCalendarEvent, GoogleCalendarEvent processEvent, ActivityInstanceImpl activityInstance) {
        
        LocalDateTime startDateTime = (LocalDateTime) activityInstance.getValue(this.startDate);
        LocalDateTime endDateTime = (LocalDateTime) activityInstance.getValue(this.endDate);

        EventDateTime start;
        EventDateTime end;
        
        // For a date-only event Google treats the end date as exclusive, so one day is added. A
        // start and end on the same day is sent as that day to the next day. The process event
        // keeps the unshifted end date.
        if(isAllDayEvent()) {
            start = buildGoogleDateOnlyFormat(startDateTime);
            end = buildGoogleDateOnlyFormat(endDateTime.plusDays(1));
        } else {
            start = buildGoogleDateTimeFormat(startDateTime);
            end = buildGoogleDateTimeFormat(endDateTime);
        }
             
        googleCalendarEvent.setStart(start)
                .setEnd(end);

        processEvent.startDate(startDateTime).endDate(endDateTime);
    }

    private boolean endDateIsBeforeStartDate(LocalDateTime start, LocalDateTime end) {
        return end.isBefore(start);
    }

    /**
    * If either the start or end date is set to "Date only" this requires different formatting.
    */
    private boolean isAllDayEvent() {
        DateType startType = (DateType) startDate.expression.type.getDataType();
        DateType endType = (DateType) endDate.expression.type.getDataType();
        
        return startType.isDate() || endType.isDate();
    }

    private EventDateTime buildGoogleDateOnlyFormat(LocalDateTime dateTime) {
        // Joda prints a LocalDate as year-month-day, which the Google DateTime string constructor
        // parses as a date-only value with no time part.
        LocalDate date = new LocalDate(dateTime);
        return new EventDateTime().setDate(new DateTime(date.toString()));
    }

    private EventDateTime buildGoogleDateTimeFormat(LocalDateTime dateTime) {
        // toDate reads the local date-time in the JVM default time zone, so the instant sent to
        // Google depends on that zone.
        return new EventDateTime().setDateTime(new DateTime(dateTime.toDate()));
    }

    private void setEventAttendees(ActivityInstanceImpl activityInstance, Event event, GoogleCalendarEvent processEvent) {
        List<String> emailAttendees = activityInstance.getValues(this.emailAttendees);
        List<ObjectId> userAttendees = activityInstance.getValues(this.userAttendeeIds);
        List<ObjectId> groupAttendees = activityInstance.getValues(this.groupAttendeeIds);
        event.setAttendees(resolveAttendees(emailAttendees, userAttendees, groupAttendees, processEvent));
    }

    /**
     * Returns an empty list, without touching the stores or the request context, when every input
     * list is null or empty. Users found by group and user id are added first. Then each plain
     * email is added unless a resolved user already has exactly that address. Every user is
     * recorded on the process event before invalid addresses are dropped, so an invalid address is
     * logged both as an attendee and as invalid.
     */
    List<EventAttendee> resolveAttendees(List<String> emailAttendees, List<ObjectId> userAttendees, List<ObjectId> groupAttendees, GoogleCalendarEvent processEvent) {
        boolean insufficientAttendeesGiven = allListsEmptyOrNull(emailAttendees, userAttendees, groupAttendees);
        if(!insufficientAttendeesGiven) {
            // The organization id limits the group lookup; it is protected so a subclass can
            // supply it without a request context.
            ObjectId organizationId = getOrganizationIdFromContext();

            List<User> allAttendees = new ArrayList<>();
            addGroupAndUserIdsToAllAttendees(allAttendees, userAttendees, groupAttendees, organizationId);
            
            if (emailAttendees != null) {
            	emailAttendees.forEach(email -> addIfNoDuplicate(allAttendees, email));
            }
           
            allAttendees.forEach(user -> addAttendeeToEvent(user, processEvent));

            return buildEventAttendees(allAttendees, processEvent);
        }

        return Collections.emptyList();
    }

    private void addAttendeeToEvent(User user, GoogleCalendarEvent processEvent) {
        // Users made from plain emails have no id, so a null id tells a free email attendee from a
        // stored user.
        if(user.getId() != null) {
            processEvent.addAttendeeId(user.getId());
        } else {
            processEvent.addEmailAttendee(user.getEmailAddress());
        }
    }

    protected ObjectId getOrganizationIdFromContext() {
        return RequestContext.current().getAuthenticatedOrganizationId();
    }

    private boolean allListsEmptyOrNull(List<String> emailAttendees, List<ObjectId> userAttendees, List<ObjectId> groupAttendees) {
        return CollectionUtil.isEmptyOrNull(emailAttendees) &&
                CollectionUtil.isEmptyOrNull(userAttendees) &&
                CollectionUtil.isEmptyOrNull(groupAttendees);
    }

    @SuppressWarnings("unchecked")
    protected void addGroupAndUserIdsToAllAttendees(List<User> allAttendees,
                                                    List<ObjectId> userAttendees,
                                                    List<ObjectId> groupAttendees,
                                                    ObjectId organizationId) {
        // Collecting the group members and the direct user ids in one set removes duplicates, so a
        // user named directly and also through a group is loaded once.
        Set<ObjectId> userAttendeeList = new HashSet<>(((GroupStore) resolve(GroupStore.class)).findDistinctUserIdsByGroupIds(organizationId, groupAttendees));

        // The user list may be null when only groups or emails were given.
        if(userAttendees != null) {
            userAttendeeList.addAll(userAttendees);
        }

        // Only stub users are loaded by id, which gives the name and email needed to build an
        // attendee.
        allAttendees.addAll(((UserStore) resolve(UserStore.class)).findStubByIds(userAttendeeList));
    }

    private List<EventAttendee> buildEventAttendees(List<User> allAttendees, GoogleCalendarEvent processEvent) {
        // Null users are skipped, and users whose address fails validation come back as null from
        // buildEventAttendee and are filtered out here.
        return allAttendees.stream().filter(Objects::nonNull)
                .map(user -> buildEventAttendee(user, processEvent))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private EventAttendee buildEventAttendee(User user, GoogleCalendarEvent processEvent) {
        InternetAddress emailAddress;
        try {
            // A malformed address throws AddressException either here or from validate; the raw
            // address is then logged as invalid on the process event and the user is left out.
            emailAddress = MailUtil.createInternetAddress(user.getEmailAddress());
            emailAddress.validate();
        } catch (AddressException e) {
            processEvent.addInvalidAttendee(user.getEmailAddress());
            return null;
        }
        // The attendee email comes from the parsed InternetAddress, not the raw string, and the
        // display name is the user's full name.
        return new EventAttendee().setDisplayName(user.getFullName())
                .setEmail(emailAddress.getAddress());
    }
    
    private void addIfNoDuplicate(List<User> users, String email) {
        // The match is an exact, case-sensitive string comparison, so the same address in
        // different letter case is added twice.
        boolean userWithEmailExists = users.stream().anyMatch(user -> email.equals(user.getEmailAddress()));
        
        if (!userWithEmailExists) {
        	// A User with only an email address stands in for a guest outside the user store.
        	users.add(new User().emailAddress(email));
        }
    }
    
    @Override
    public void parse(ActivityImpl activityImpl, GoogleCalendarActivity activity, WorkflowParser parser) {
        // Each binding is parsed under its property name, so that name identifies the source of
        // any parse problem the parser reports.
        super.parse(activityImpl, activity, parser);
        emailAttendees = parser.parseBindings(activity.attendeeEmailAddresses, "attendeeEmailAddresses");
        userAttendeeIds = parser.parseBindings(activity.attendeeUserIds, "attendeeUserIds");
        groupAttendeeIds = parser.parseBindings(activity.attendeeGroupIds, "attendeeGroupIds");
        
        if (activity.getConfiguration() != null) {
            calendarId = (String) activity.getConfiguration().get("calendarId");
        }
        
        // The date bindings must parse to date-typed expressions, because isAllDayEvent casts
        // their data types to DateType.
        startDate = parser.parseBinding(activity.startDate, "startDate");
        endDate = parser.parseBinding(activity.endDate, "endDate");
        eventSummary = parser.parseBinding(activity.eventSummary, "eventSummary");
    }

}
