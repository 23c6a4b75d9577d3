/*
 * Records the creation of a case, optionally together with the email or embedded form that started
 * it. The factory copies the case's id, organization and name into the event. If an email is
 * given, it stores both the email object and its id. When the event is resolved later and only the
 * id is present, the email is reloaded from the email store. It implements EmailEvent so that code
 * can get the linked email id without knowing the concrete event type.
 */
package com.zenretor.model.events;

import com.zenretor.model.Email;
import com.zenretor.model.Event;
import com.zenretor.model.Group;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.stores.EmailStore;
import com.zenretor.product.form.FormInstance;
import com.zenretor.product.task.Case;
import com.zenretor.product.task.Task;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.TypeName;
import com.zenretor.workflow.impl.util.Time;

import java.util.Map;

import org.bson.types.ObjectId;

@TypeName(CaseCreateEvent.TYPE)
public class CaseCreateEvent extends Event implements EmailEvent {
  
  /**
   * Shared by the type annotation and by code that looks up events by type.
   */
  public static final String TYPE = "caseCreate";
  
  /** an embedded form that was submitted with the case */
  public FormInstance form;
  /**
   * May be null after deserialization even when emailId is set; resolve fills it in.
   */
  public Email email;
  /** to store a reference to the email that was submitted with the case */
  public ObjectId emailId;
  /**
   * Only ever set to true or left null by create, so null means no attachments or no email.
   */
  public Boolean hasAttachments;
  
  @Override
  public CaseCreateEvent id(ObjectId id) {
    this.id = id;
    return this;
  }
  
  public CaseCreateEvent form(FormInstance form) {
    this.form = form;
    return this;
  }
  
  public CaseCreateEvent email(Email email) {
    this.email = email;
    return this;
  }
  
  public CaseCreateEvent emailId(ObjectId emailId) {
    this.emailId = emailId;
    return this;
  }
  
  @Override
  public ObjectId getEmailId() {
    return emailId;
  }
  
  public CaseCreateEvent hasAttachments(Boolean hasAttachments) {
    this.hasAttachments = hasAttachments;
    return this;
  }
  
  @Override
  public void resolve(Dependencies dependencies, Map<ObjectId,Task> tasks, Map<ObjectId, User> users, Map<ObjectId, Group> groups) {
    // The base class resolves its own references first, then this class adds the email.
    super.resolve(dependencies, tasks, users, groups);
    
    // The email is loaded only when the id exists and the object is missing, so an email passed to
    // create is not fetched again.
    if (emailId != null && email == null) {
      this.email = dependencies.get(EmailStore.class).findById(emailId);
    }
  }

  public static CaseCreateEvent create(User author, Case caze) {
    // Creates the event without an email.
    return create(author, caze, null);
  }

  public static CaseCreateEvent create(User author, Case caze, Email email) {
    // Attachments are flagged true only when the email has a non-empty attachment id list. In
    // every other case, including having no email, the flag is null.
    CaseCreateEvent event = (CaseCreateEvent) new CaseCreateEvent()
      .emailId(email != null ? email.id : null)
      .email(email)
      .hasAttachments(email != null && email.attachmentIds != null && !email.attachmentIds.isEmpty() ? true : null)
      .time(Time.now())
      .userId(author != null ? author.id : null)
      .caseId(caze.getId())
      .organizationId(caze.getOrganizationId())
      .name(caze.getName());
    return event;
  }

  @Override
  public String getBatchNotificationText(Organization organization, User relatedUser, Case representationCaze, Task representationTask, User linkedUser, Map<ObjectId, User> usersById, Map<ObjectId, Group> groupsById) {
    if (relatedUser != null) {
      return I18nUtil.i18n("{0} created case ''{1}''", relatedUser.getFullName(), representationCaze.getName());
    }
    return I18nUtil.i18n("Case ''{0}'' was created", representationCaze.getName());
  }
  
}
