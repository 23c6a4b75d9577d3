/*
 * Wraps an Email with the task, user and organization it is sent for, and keeps the recipient
 * address and a creation time next to it. The four-argument constructor marks the mail as rendered
 * and leaves templateName and context null. The seven-argument one stores a template name, a
 * context map and the caller's rendered flag. Both copy the recipient from the user and stamp
 * createTime with Time.now().
 */
package com.zenretor.mail.safe;

import com.zenretor.model.Email;
import com.zenretor.model.User;
import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.impl.util.Time;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class ExtendedMail implements Identifiable {

  private Email email;
  private ObjectId taskId;
  private User user;
  private ObjectId organizationId;
  private String recipient;
  private boolean isRendered;
  private String templateName;
  private Map<String, Object> context;
  private LocalDateTime createTime;
  public ObjectId id;

  /**
   * Leaves every field at its default, so createTime stays null and isRendered false until they
   * are set.
   */
  public ExtendedMail() { }

  public ExtendedMail(Email email, ObjectId taskId, User user, ObjectId organizationId) {
    this.email = email;
    this.taskId = taskId;
    this.user = user;
    this.organizationId = organizationId;
    // The address is copied once here, so later changes to the user's emailAddress do not reach
    // recipient; a null user throws NullPointerException on this line.
    this.recipient = this.user.emailAddress;
    this.isRendered = true;
    this.createTime = Time.now();
  }

  public ExtendedMail(Email email, ObjectId taskId, User user, ObjectId organizationId, String templateName, Map<String, Object> context, boolean isRendered) {
    this.email = email;
    this.taskId = taskId;
    this.user = user;
    this.organizationId = organizationId;
    this.recipient = this.user.emailAddress;
    this.templateName = templateName;
    this.context = context;
    this.isRendered = isRendered;
    this.createTime = Time.now();
  }

  public Email getEmail() {
    return email;
  }

  public ExtendedMail setEmail(Email email) {
    this.email = email;
    return this;
  }

  public ObjectId getTaskId() {
    return taskId;
  }

  public User getUser() {
    return user;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public String getRecipient() {
    return recipient;
  }

  public boolean isRendered() {
    return isRendered;
  }

  public String getTemplateName() {
    return templateName;
  }

  public Map<String, Object> getContext() {
    return context;
  }

  public ExtendedMail setCreateTime(LocalDateTime createTime) {
    this.createTime = createTime;
    return this;
  }

  public LocalDateTime getCreateTime() {
    return createTime;
  }

  /**
   * Fluent twin of setId, for chained construction.
   */
  public ExtendedMail id(ObjectId id) {
    this.id = id;
    return this;
  }

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }
}
