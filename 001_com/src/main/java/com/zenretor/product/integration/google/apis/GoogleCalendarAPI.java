/*
 * Wraps calls to the Google Calendar client for listing calendars, reading events and adding or
 * deleting events. Each public method takes a ready Calendar client, runs its request and returns
 * the API model objects; the class holds no state besides one constant. Any IOException goes to
 * handleException, which turns JSON error responses into GoogleException subclasses by HTTP status
 * and error reason and wraps anything else in GoogleUnexpectedException. Because that path always
 * throws, the null returns after those calls are not reached.
 */
package com.zenretor.product.integration.google.apis;

import com.zenretor.product.integration.google.exceptions.GoogleAuthorizationException;
import com.zenretor.product.integration.google.exceptions.GoogleDailyLimitExceededException;
import com.zenretor.product.integration.google.exceptions.GoogleDuplicateException;
import com.zenretor.product.integration.google.exceptions.GoogleException;
import com.zenretor.product.integration.google.exceptions.GoogleInvalidInputException;
import com.zenretor.product.integration.google.exceptions.GoogleServiceException;
import com.zenretor.product.integration.google.exceptions.GoogleServiceUnavailableException;
import com.zenretor.product.integration.google.exceptions.GoogleUnexpectedException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleCalendarAPI {

    /**
     * Error reason that, together with status 403, marks missing permissions rather than an
     * exhausted quota; it is compared against the reason of the first error in the response.
     */
    private static final String ERROR_INSUFFICIENT_PERMISSIONS = "insufficientPermissions";

    /** Shows all calendars (read and write) a user has access to. */
    public List<CalendarListEntry> getCalendarList(Calendar calendarClient) throws GoogleException {
        try {
            // Returns the items of a single list response as the API delivers them; no page token
            // is sent here, unlike in getEventsFromCalendar.
            return calendarClient.calendarList().list().execute().getItems();
        } catch (IOException e) {
            handleException(e, "Could not retrieve calendar list.");
        }
        return null;
    }

    /** Returns only calendars that can be written to. */
    public List<CalendarListEntry> getWritableCalendarList(Calendar calendarClient) throws GoogleException {
        List<CalendarListEntry> writableCalendars = new ArrayList<CalendarListEntry>();
        List<CalendarListEntry> calendarList = null;
        calendarList = getCalendarList(calendarClient);

        for (CalendarListEntry calendarListEntry : calendarList) {
            // Keeps entries whose access role is exactly owner or writer; any other role, or a
            // null role, is skipped because equals on the constant is then false. Example: roles
            // owner, reader and writer give a list of two.
            if (!"owner".equals(calendarListEntry.getAccessRole()) &&  !"writer".equals(calendarListEntry.getAccessRole())) {
               continue;
            }
            writableCalendars.add(calendarListEntry);
        }

        return writableCalendars;
    }

    /** Returns the events of a calendar. */
    public List<Event> getEventsFromCalendar(String calendarId, Calendar client) throws GoogleException { 
        Events events = null;
        List<Event> items = null;
        String pageToken = null;
        
        try {
            do {
                // Each request asks for the page named by pageToken, which is null on the first
                // pass; the loop ends when a response carries no next-page token. Example: pages
                // of 250 and 10 events give one list of 260.
                events = client.events().list(calendarId)
                        .setSingleEvents(true) // expand recurring events to single instances
                        .setPageToken(pageToken)
                        .execute();
                // items is created lazily, so a calendar whose pages all lack items returns null
                // rather than an empty list.
                if (events.getItems() != null) {
                    if (items == null) {
                        items = new ArrayList<Event>();
                    }
                    items.addAll(events.getItems());
                }
                pageToken = events.getNextPageToken();
            } while (pageToken != null);
        } catch (IOException e) {
            handleException(e, "Could not retrieve event list.");
            return null;
        }

        // handleException always throws, so the return null above is never reached; all pages have
        // been collected here.
        return items;
    }

    public Event addEventToCalendar(Event event, String calendarId, Calendar calendarClient) throws GoogleException {

        try {
            // Returns the event as the server answered the insert; a 409 response surfaces as
            // GoogleDuplicateException.
            return calendarClient.events().insert(calendarId, event).execute();
        } catch (IOException e) {
            handleException(e, "Could not insert event into calendar. ");
        }

        return null;
    }

    /** Returns the calendar marked as primary, or null if there is none. */
    public CalendarListEntry getPrimaryCalendar(Calendar calendarClient) throws GoogleException {
        List<CalendarListEntry> calendars = null;

        try {
            calendars = calendarClient.calendarList().list().execute().getItems();

            for (CalendarListEntry calendar : calendars) {
                // Tests only that the entry has a primary key set, not its value, and returns the
                // first such entry; a loop that ends without a match falls through to return null.
                if (calendar.containsKey("primary")) {
                    return calendar;
                }
            }
        } catch (IOException e) {
            handleException(e, "Could not get primary calendar.");
            return null;
        }

        return null;
    }


    public void removeEvent(Calendar calendarClient, String calendarId, String eventId) throws GoogleException {
        try {
            // Returns nothing on success; errors reach the caller only as GoogleException
            // subclasses chosen from the response status.
            calendarClient.events().delete(calendarId, eventId).execute();
        } catch (IOException e) {
            handleException(e, "Could not delete event.");
        }
    }

    /**
     * @param exception For distinction of cause.
     * @param message Errormessage to show in logs, with description of what failed.
     */
    private void handleException(Exception exception, String message) throws GoogleException {

        // Only JSON error responses carry a status code to map; any other IOException, such as a
        // dropped connection, becomes GoogleUnexpectedException.
        if (exception instanceof GoogleJsonResponseException) {
            handleGoogleException((GoogleJsonResponseException) exception, message);
        } else {
            throw new GoogleUnexpectedException(message, exception, "Something on Google's side went wrong.");
        }
    }

    private void handleGoogleException(GoogleJsonResponseException exception, String message) throws GoogleException {
        // Starts empty so that a 403 without error details, or with an empty error list, falls to
        // the daily-limit branch.
        String errorCode = "";

        // the reason of the first error tells missing permissions apart from other 403 errors
        if (exception.getDetails() != null && exception.getDetails().getErrors() != null && !exception.getDetails().getErrors().isEmpty()) {
            errorCode = exception.getDetails().getErrors().get(0).getReason();
        }

        // Every case throws, so there is no fall-through. Example: 403 with reason
        // insufficientPermissions gives GoogleAuthorizationException, 403 with any other reason
        // gives GoogleDailyLimitExceededException, and a status with no case, such as 503, gives
        // GoogleUnexpectedException.
        switch (exception.getStatusCode()) {
            case 401:
                // Resource has not been authorized or authorization has expired.
                throw new GoogleAuthorizationException(message, exception, "The user was unauthorized.");
            case 400:
                // Every 400 gets the same date-related message, whichever request produced it.
                throw new GoogleInvalidInputException(message, exception, "Start or end date was not valid.");
            case 403:
                if (ERROR_INSUFFICIENT_PERMISSIONS.equals(errorCode)) {
                    throw new GoogleAuthorizationException(message, exception, "Required permission is missing.");
                } else {
                    throw new GoogleDailyLimitExceededException(message, exception, "The daily limit for api calls has been reached.");
                }
            case 404:
                // Resource may have been deleted or purged.
                throw new GoogleServiceUnavailableException(message, exception, "The calendar is not available anymore, probably it has been deleted.");
            case 409:
                throw new GoogleDuplicateException(message, exception, "The event already exists and has not been created.");
            case 500:
                throw new GoogleServiceException(message, exception, "Something on Google's side went wrong.");
            default:
                throw new GoogleUnexpectedException(message, exception, "Something on Google's side went wrong.");
        }
    }
}
