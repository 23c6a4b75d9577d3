/*
 * Holds the state and nonce strings, the same kinds of values AuthenticationProvider takes when
 * building the authentication URL and reading the OAuth response. It keeps them together with
 * organization, user and account ids, a service key, path, redirect target, reference and an
 * expiry time. All fields are public and also reachable through bean and chaining setters, and
 * none is validated. expired() treats a missing expiry as never lapsing.
 */
package com.zenretor.model.service;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.impl.util.Time;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class AuthenticationState implements Identifiable {

  /**
   * Serves Identifiable's getId/setId and can also be set through the chaining id(...).
   */
  public ObjectId id;
  public ObjectId accountId;
  /**
   * Null means this state never expires.
   */
  public LocalDateTime expires;
  public String nonce;
  public ObjectId organizationId;
  public String path;
  public String redirectTo;
  public String reference;
  public String serviceKey;
  /**
   * A plain String with no format check.
   */
  public String state;
  public ObjectId userId;

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public AuthenticationState id(ObjectId id) {
    this.id = id;
    return this;
  }

  public ObjectId getAccountId() {
    return accountId;
  }

  public void setAccountId(ObjectId accountId) {
    this.accountId = accountId;
  }

  public AuthenticationState accountId(ObjectId accountId) {
    this.accountId = accountId;
    return this;
  }

  public LocalDateTime getExpires() {
    return expires;
  }

  public void setExpires(LocalDateTime expires) {
    this.expires = expires;
  }

  public AuthenticationState expires(LocalDateTime expires) {
    this.expires = expires;
    return this;
  }

  /**
   * Same rule as AuthenticationHandover: a null expiry never lapses, and a now equal to expires
   * still counts as valid. With expires at 12:00, now 12:00 gives false and now 12:00:01 gives
   * true.
   */
  public boolean expired() {
    LocalDateTime now = Time.now();
    return expires != null && now.isAfter(expires);
  }

  public String getNonce() {
    return nonce;
  }

  public void setNonce(String nonce) {
    this.nonce = nonce;
  }

  public AuthenticationState nonce(String nonce) {
    this.nonce = nonce;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public AuthenticationState organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public AuthenticationState path(String path) {
    this.path = path;
    return this;
  }

  public String getRedirectTo() {
    return redirectTo;
  }

  public void setRedirectTo(String redirectTo) {
    this.redirectTo = redirectTo;
  }

  public AuthenticationState redirectTo(String redirectTo) {
    this.redirectTo = redirectTo;
    return this;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  /**
   * The parameter is named ref, but it sets reference exactly as setReference does.
   */
  public AuthenticationState reference(String ref) {
    this.reference = ref;
    return this;
  }

  public String getServiceKey() {
    return serviceKey;
  }

  public void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }

  public AuthenticationState serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  public AuthenticationState state(String state) {
    this.state = state;
    return this;
  }

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public AuthenticationState userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }

}
