/*
 * Defines the workflow step that adds a calendar event. It holds a calendar id, a bound summary,
 * start and end dates, and attendee lists given as email, user-id and group-id bindings, plus a
 * configuration map. Fluent, get and set methods fill these fields. readBpmn and writeBpmn keep
 * them as extension elements of a BPMN serviceTask whose type attribute is KEY. checkReferences
 * validates the bindings and checks the configuration against a one-field form that offers a
 * calendar choice from the "googleDrive" service.
 */
package com.zenretor.product.integration.google.activities;

import com.zenretor.model.license.FeatureComponent;
import com.zenretor.product.activities.AbstractServiceActivity;
import com.zenretor.product.checker.WorkflowReferenceContext;
import com.zenretor.product.checker.WorkflowSanityContext;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.form.FormInstanceField;
import com.zenretor.product.integration.Accountable;
import com.zenretor.product.types.DynamicChoiceType;
import com.zenretor.product.types.GroupIdType;
import com.zenretor.product.types.UserIdType;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.bpmn.BpmnElement;
import com.zenretor.workflow.api.bpmn.BpmnReader;
import com.zenretor.workflow.api.bpmn.BpmnTypeAttribute;
import com.zenretor.workflow.api.bpmn.BpmnWriter;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.api.types.TextType;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

@TypeName(GoogleCalendarActivity.KEY)
@BpmnElement("serviceTask")
@BpmnTypeAttribute(attribute="type", value=GoogleCalendarActivity.KEY)
public class GoogleCalendarActivity extends AbstractServiceActivity implements FeatureComponent, Accountable {
  /**
   * Used both as the JSON type name and as the BPMN type attribute value.
   */
  public final static String KEY = "googleAddCalendarEvent";
    
  /**
   * These are element names in the BPMN extension block; KEY_CALENDAR_ID is also the key of the
   * configuration form field.
   */
  public static final String KEY_CALENDAR_ID = "calendarId";
  public static final String KEY_EVENTSUMMARY = "eventSummary";
  /**
   * Options key given to the calendar choice field in createNewConfigurationForm.
   */
  public static final String KEY_CALENDARS_OPTION = "calendars";

  public static final String KEY_START_DATE = "startDate";
  public static final String KEY_END_DATE = "endDate";


  public static final String KEY_ATTENDEES_USERS = "attendeeUserIds";
  public static final String KEY_ATTENDEES_GROUPS = "attendeeGroupIds";

  public static final String KEY_ATTENDEES_EMAILS = "attendeeEmailAddresses";
  
  /**
   * A plain string rather than a binding; checkReferences clears it when no account is set.
   */
  protected String calendarId;
  
  protected Binding<String> eventSummary;
  protected Binding<LocalDateTime> startDate;
  protected Binding<LocalDateTime> endDate;
  
  protected List<Binding<String>> attendeeEmailAddresses;

  protected List<Binding<ObjectId>> attendeeUserIds;
  
  protected List<Binding<ObjectId>> attendeeGroupIds;
  
  /** A key/value map of parameters for the action. */
  protected Map<String,Object> configuration;
  
  public static String getActivityName(){
    return I18nUtil.i18n("Add calendar event");
  }

  @Override
  public String getFeature() {
    // Using this activity requires the "Service.GoogleDrive" feature.
    return "Service.GoogleDrive";
  }

  @Override
  public void checkReferences(WorkflowReferenceContext ctx) {
    super.checkReferences(ctx);
    // A calendar id belongs to the chosen account, so with accountId null it is cleared and never
    // outlives that account.
    if (accountId==null) {
      calendarId = null;
    }
    // Each attendee list is replaced by the list the context returns after checking it against the
    // expected type (text, user id or group id).
    this.attendeeEmailAddresses = ctx.checkTypedBindings(TextType.INSTANCE, this.attendeeEmailAddresses);
    this.attendeeUserIds = ctx.checkTypedBindings(UserIdType.INSTANCE, this.attendeeUserIds);
    this.attendeeGroupIds = ctx.checkTypedBindings(GroupIdType.INSTANCE, this.attendeeGroupIds);
    // A fresh form is built on every call, and the configuration map is replaced by the values
    // checkValues returns for that form.
    FormInstance defaultForm = createNewConfigurationForm();
    this.configuration = defaultForm.checkValues(ctx, configuration);
  }

  @Override
  public ObjectId getAccountId() {
    return accountId;
  }

  @Override
  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }
  
  /**
   * Same as setAccountId but returns this type for chaining.
   */
  public GoogleCalendarActivity accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }
  
  
  public Binding<LocalDateTime> getStartDate() {
    return startDate;
  }

  public void setStartDate(Binding<LocalDateTime> startDate) {
    this.startDate = startDate;
  }

  public GoogleCalendarActivity startDate(Binding<LocalDateTime> startDate) {
    this.startDate = startDate;
    return this;
  }
  
  public Binding<LocalDateTime> getEndDate() {
    return endDate;
  }

  public void setEndDate(Binding<LocalDateTime> endDate) {
    this.endDate = endDate;
  }

  public GoogleCalendarActivity endDate(Binding<LocalDateTime> endDate) {
    this.endDate = endDate;
    return this;
  }
  
  public List<Binding<String>> getAttendeeEmailAddresses() {
    return attendeeEmailAddresses;
  }

  public void setAttendeeEmailAddresses(List<Binding<String>> attendeeEmailAddresses) {
    this.attendeeEmailAddresses = attendeeEmailAddresses;
  }

  /**
   * Replaces the whole email list, whereas addEmailAddressAtendee appends one entry.
   */
  public GoogleCalendarActivity emailAttendees(List<Binding<String>> emailAttendees) {
    this.attendeeEmailAddresses = emailAttendees;
    return this;
  }
  
  /**
   * Wraps the address in a fixed-value binding and creates the list on first use, so this works on
   * a freshly built activity.
   */
  public GoogleCalendarActivity addEmailAddressAtendee(String emailAddress) {
    Binding<String> addressBinding = new Binding<String>().value(emailAddress);
    if(attendeeEmailAddresses == null) {
      attendeeEmailAddresses = new ArrayList<>();
    }
    attendeeEmailAddresses.add(addressBinding);
    return this;
  }
  
  
  public List<Binding<ObjectId>> getAttendeeUserIds() {
    return attendeeUserIds;
  }

  public void setAttendeeUserIds(List<Binding<ObjectId>> attendeeUserIds) {
    this.attendeeUserIds = attendeeUserIds;
  }
  
  public GoogleCalendarActivity userAttendees(List<Binding<ObjectId>> userAttendees) {
    this.attendeeUserIds = userAttendees;
    return this;
  }
  
  /**
   * Appends one user as a fixed-value binding, creating the list if it is null.
   */
  public GoogleCalendarActivity userAttendee(ObjectId userId) {
    Binding<ObjectId> userIdBinding = new Binding<ObjectId>().value(userId);
    if(attendeeUserIds == null) {
      attendeeUserIds = new ArrayList<>();
    }
    attendeeUserIds.add(userIdBinding);
    return this;
  }
  
  public List<Binding<ObjectId>> getAttendeeGroupIds() {
    return attendeeGroupIds;
  }

  public void setAttendeeGroupIds(List<Binding<ObjectId>> attendeeGroupIds) {
    this.attendeeGroupIds = attendeeGroupIds;
  }
  
  public GoogleCalendarActivity groupAttendees(List<Binding<ObjectId>> groupAttendees) {
    this.attendeeGroupIds = groupAttendees;
    return this;
  }
  
  /**
   * Appends one group as a fixed-value binding, creating the list if it is null.
   */
  public GoogleCalendarActivity addGroup(ObjectId groupId) {
    Binding<ObjectId> groupBinding = new Binding<ObjectId>().value(groupId);
    if(attendeeGroupIds == null) {
      attendeeGroupIds = new ArrayList<>();
    }
    attendeeGroupIds.add(groupBinding);
    return this;
  }

  public String getCalendarId() {
    return calendarId;
  }

  public void setCalendarId(String calendarId) {
    this.calendarId = calendarId;
  }

  public GoogleCalendarActivity calendarId(String calendarId) {
    this.calendarId = calendarId;
    return this;
  }

  /**
   * The summary accessors read and write the eventSummary field, which is stored under
   * KEY_EVENTSUMMARY.
   */
  public Binding<String> getSummary() {
    return eventSummary;
  }

  public void setSummary(Binding<String> eventSummary) {
    this.eventSummary = eventSummary;
  }
  
  public GoogleCalendarActivity summary(Binding<String> eventSummary) {
    this.eventSummary = eventSummary;
    return this;
  }

  /** A key/value map of parameters for the action. */
  public Map<String, Object> getConfiguration() {
    return configuration;
  }
  
  /**
   * Returns null both when there is no map and when the key is absent.
   */
  public Object getConfiguration(String key) {
    return configuration != null ? configuration.get(key) : null;
  }

  /** A key/value map of parameters for the action. */
  public void setConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
  }
  
  /** A key/value map of parameters for the action. */
  public GoogleCalendarActivity configuration(Map<String, Object> configuration) {
    this.configuration = configuration;
    return this;
  }

  /** A key/value map of parameters for the action. */
  public GoogleCalendarActivity configuration(String key, Object value) {
    // Creates a HashMap on the first key, so setting a single entry needs no earlier call to
    // configuration(Map).
    if (configuration == null) {
      configuration = new HashMap<>();
    }
    configuration.put(key, value);
    return this;
  }
  
  /**
   * Builds a one-field form: a dynamic choice keyed calendarId whose options come from "calendars"
   * on the "googleDrive" service. The field id is a new ObjectId on every call.
   */
  public FormInstance createNewConfigurationForm() {
    return new FormInstance()
      .field(new FormInstanceField()
          .id(new ObjectId().toString())
          .key(KEY_CALENDAR_ID)
          .name(I18nUtil.i18n("Calendar"))
          .type(new DynamicChoiceType().optionsKey(KEY_CALENDARS_OPTION).serviceKey("googleDrive"))
        );
  }

  @Override
  public void checkSanity(WorkflowSanityContext ctx) {
  }
  
  @Override
  public void readBpmn(BpmnReader r) {
    r.startExtensionElements();
    // The calendar id is read as plain text, matching writeTextElementZenretor in writeBpmn.
    this.calendarId = r.readTextZenretor(KEY_CALENDAR_ID);
    this.eventSummary = r.readBinding(KEY_EVENTSUMMARY, String.class);
    
    // Attendee lists are read without an element class, unlike the summary and dates, which pass
    // theirs.
    this.attendeeEmailAddresses = r.readBindings(KEY_ATTENDEES_EMAILS);
    this.attendeeUserIds = r.readBindings(KEY_ATTENDEES_USERS);
    this.attendeeGroupIds = r.readBindings(KEY_ATTENDEES_GROUPS);
    
    this.startDate = r.readBinding(KEY_START_DATE, LocalDateTime.class);
    this.endDate = r.readBinding(KEY_END_DATE, LocalDateTime.class);
    
    // The extension block is closed before the parent reads its part, while writeBpmn writes the
    // parent's part first.
    r.endExtensionElements();
    super.readBpmn(r);
  }
  
  @Override
  public void writeBpmn(BpmnWriter w) {
    // The parent's part is written before this activity's extension elements.
    super.writeBpmn(w);
    w.startExtensionElements();
    w.writeBindings(KEY_ATTENDEES_EMAILS, attendeeEmailAddresses);
    w.writeBindings(KEY_ATTENDEES_USERS, attendeeUserIds);
    w.writeBindings(KEY_ATTENDEES_GROUPS, attendeeGroupIds);

    w.writeBinding(KEY_START_DATE, startDate);
    w.writeBinding(KEY_END_DATE, endDate);
    
    w.writeTextElementZenretor(KEY_CALENDAR_ID, calendarId);
    w.writeBinding(KEY_EVENTSUMMARY, eventSummary);
    
    w.endExtensionElements();
  }

}
