package com.zenretor.model;

import com.zenretor.product.common.Identifiable;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

/**
 * A sign-up or an invitation that waits for activation with its code (collection registrations,
 * field names in RegistrationFields). An invitation has an organizationId.
 */
public class Registration implements Identifiable {

  public ObjectId id;
  public String code;
  public LocalDateTime created;
  public String edition;
  public ObjectId organizationId;
  public User user;
  public ObjectId pictureId;

  // Transient property, optionally loaded.
  public Organization organization;

  /** fills organization from the given map, when organizationId is set */
  public void render(Map<ObjectId, Organization> organizations) {
    if (organizationId != null) {
      organization(organizations.get(organizationId));
    }
  }

  public Registration code(String code) {
    this.code = code;
    return this;
  }

  public Registration created(LocalDateTime created) {
    this.created = created;
    return this;
  }

  public Registration edition(String edition) {
    this.edition = edition;
    return this;
  }

  public Registration organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public Registration user(User user) {
    this.user = user;
    return this;
  }

  public Registration organization(Organization organization) {
    this.organization = organization;
    return this;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getCode() {
    return code;
  }

  public String getEdition() {
    return edition;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public Organization getOrganization() {
    return organization;
  }

  public User getUser() {
    return user;
  }

  public ObjectId getPictureId() {
    return pictureId;
  }
}
