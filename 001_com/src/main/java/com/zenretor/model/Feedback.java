/*
 * Records one piece of user feedback: the message, subject, page url, browser and client version,
 * plus the ids of its author and organization. Every field is set through chained setters. Nothing
 * is filled or defaulted automatically, so created stays null unless the caller sets it.
 */
package com.zenretor.model;

import com.zenretor.product.common.Identifiable;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Feedback implements Identifiable {

  public ObjectId id;
  /** user agent information received from browser */
  public String browser;
  /** client version as received from browser (if available) */
  public String zenretorVersion;
  public LocalDateTime created;
  public String message;
  public ObjectId organizationId;
  public String subject;
  public String url;
  public ObjectId userId;

  public Feedback id(ObjectId id) {
    this.id = id;
    return this;
  }
  public ObjectId getId() {
    return id;
  }
  public void setId(ObjectId id) {
    this.id = id;
  }
  /**
   * Stored as received, with no parsing of the user agent.
   */
  public Feedback browser(String browser) {
    this.browser = browser;
    return this;
  }
  public Feedback created(LocalDateTime created) {
    this.created = created;
    return this;
  }
  public Feedback zenretorVersion(String zenretorVersion) {
    this.zenretorVersion = zenretorVersion;
    return this;
  }
  public Feedback message(String message) {
    this.message = message;
    return this;
  }
  public Feedback organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  public Feedback subject(String subject) {
    this.subject = subject;
    return this;
  }
  public Feedback url(String url) {
    this.url = url;
    return this;
  }
  public Feedback userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }

  // populated as transient in business logic
  public Organization organization;
  /**
   * Like organization, it is set apart from its id field: setting user does not change userId, and
   * setting userId does not change user.
   */
  public User user;

  public Feedback organization(Organization organization) {
    this.organization = organization;
    return this;
  }
  public Feedback user(User user) {
    this.user = user;
    return this;
  }
}
