/*
 * Record with public fields plus bean and chaining accessors that keeps an organization, a user, a
 * redirect target and a reference together with an expiry time. expired() compares that time with
 * Time.now(), so a record without an expiry never lapses.
 */
package com.zenretor.model.service;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.impl.util.Time;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class AuthenticationHandover implements Identifiable {

  /**
   * Fields are public, so the accessors below are not the only way to change them.
   */
  public ObjectId id;
  /**
   * Null means no expiry at all.
   */
  public LocalDateTime expires;
  public ObjectId organizationId;
  public String redirectTo;
  public String reference;
  public ObjectId userId;

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public AuthenticationHandover id(ObjectId id) {
    this.id = id;
    return this;
  }

  public LocalDateTime getExpires() {
    return expires;
  }

  public void setExpires(LocalDateTime expires) {
    this.expires = expires;
  }

  public AuthenticationHandover expires(LocalDateTime expires) {
    this.expires = expires;
    return this;
  }

  /**
   * The comparison is strictly after, so the record is still valid at the exact expiry moment.
   * With expires at 10:00, now 10:00 gives false and now 10:00:01 gives true.
   */
  public boolean expired() {
    LocalDateTime now = Time.now();
    return expires != null && now.isAfter(expires);
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public AuthenticationHandover organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public String getRedirectTo() {
    return redirectTo;
  }

  public void setRedirectTo(String redirectTo) {
    this.redirectTo = redirectTo;
  }

  public AuthenticationHandover redirectTo(String redirectTo) {
    this.redirectTo = redirectTo;
    return this;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public AuthenticationHandover reference(String reference) {
    this.reference = reference;
    return this;
  }

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public AuthenticationHandover userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }

}
