/*
 * Holds one license: where it came from, its organization, type, packages, expiry, and its holder,
 * which is a user ID or an invitee. Each field has a fluent setter that returns this for chaining,
 * plus a plain getter and setter. applyPatches decides which fields a patch may write, based on
 * the holder state after the update and on whether the current request is from a sysadmin.
 * toLicenseInfo and matches project and compare the same type, packages and expiry fields against
 * a LicenseInfo.
 */
package com.zenretor.model.license;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class License implements Identifiable, Patchable<License> {

  public ObjectId id; // Internal property.
  public LocalDateTime creationDate; // When this license was generated.
  public LocalDateTime expirationDate; // When this license is invalid.
  public ObjectId generatedById; // Where this license was generated from.
  public String invitee; // The invitee who received an invitation to activate this license.
  public ObjectId organizationId; // The ID of the generator's organization.
  public List<String> packages; // The packages included in this license.
  public String type; // The type of this license.
  public ObjectId userId; // The user who activated this license.

  // Transient properties, optionally loaded.
  public User user;
  public Organization organization;

  /**
   * Patches userId and invitee unless both are set after the update; sysadmins may also patch
   * organizationId, packages and expirationDate.
   * @param patch Information required to generate the patch.
   */
  @Override
  public void applyPatches(Patch patch) {
    // Takes the incoming value if the patch updates userId, otherwise the stored original's value,
    // so the check below sees the holder as it will be after the update.
    ObjectId futureUserId = patch.containsUpdate("userId") ? userId : ((License)patch.getOriginal()).getUserId();
    String futureInvitee = patch.containsUpdate("invitee") ? invitee : ((License)patch.getOriginal()).getInvitee();

    // Example: the original has a userId and the patch adds an invitee, so both are non-null and
    // neither field is written; with only a userId and no invitee, both fields are written.
    if (futureUserId == null || futureInvitee == null) {
      patch.objectId(userId, "userId");
      patch.string(invitee, "invitee");
    }

    // With no current request context, the three restricted fields are never patched, just as for
    // a non-sysadmin.
    RequestContext requestContext = RequestContext.current();
    if (requestContext != null && requestContext.isSysAdmin()) {
      patch.objectId(organizationId, "organizationId");
      patch.array(packages, "packages");
      patch.date(expirationDate, "expirationDate");
    }
  }

  /**
   * Converts a License into a LicenseInfo object.
   * @return LicenseInfo that represents this License
   */
  public LicenseInfo toLicenseInfo() {
    // No generator flag is set here, so a later matches call against this info requires
    // generatedById to be null.
    return new LicenseInfo()
        .type(type)
        .expirationDate(expirationDate)
        .packages(packages);
  }

  public License id(ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  public License creationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
  }

  public License expirationDate(LocalDateTime expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

  public LocalDateTime getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDateTime expirationDate) {
    this.expirationDate = expirationDate;
  }

  /**
   * A null expirationDate never expires; an expiry equal to the current local time is not yet
   * expired, because isBefore is strict.
   */
  public boolean expired() {
    return expirationDate != null && expirationDate.isBefore(LocalDateTime.now());
  }

  public License generatedById(ObjectId generatedById) {
    this.generatedById = generatedById;
    return this;
  }

  public ObjectId getGeneratedById() {
    return generatedById;
  }

  public void setGeneratedById(ObjectId generatedById) {
    this.generatedById = generatedById;
  }

  public License invitee(String invitee) {
    this.invitee = invitee;
    return this;
  }

  public String getInvitee() {
    return invitee;
  }

  public void setInvitee(String invitee) {
    this.invitee = invitee;
  }

  public License organizationId(ObjectId organizationId){
      this.organizationId = organizationId;
      return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  /**
   * Copies into a new list, so later changes to the caller's collection do not reach this license;
   * setPackages below stores the given list itself.
   */
  public License packages(Collection<String> packages) {
    if (packages != null) {
      this.packages = new ArrayList<String>(packages);
    } else {
      this.packages = null;
    }

    return this;
  }

  public List<String> getPackages() {
    return packages;
  }

  public void setPackages(List<String> packages) {
    this.packages = packages;
  }

  public License type(String type) {
    this.type = type;
    return this;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public License userId(ObjectId userId){
    this.userId = userId;
    return this;
  }

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public License user(User user){
    this.user = user;
    return this;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public License organization(Organization organization){
    this.organization = organization;
    return this;
  }

  public Organization getOrganization() {
    return organization;
  }

  public void setOrganization(Organization organization) {
    this.organization = organization;
  }

  /**
   * A license counts as used once either holder field is set, even before anyone activates it.
   */
  public boolean isUsed() {
    return userId != null || invitee != null;
  }

  public boolean matches(LicenseInfo other){
    if (other == null) {
      return false;
    }

    // Type, packages and expiry must agree; the last clause requires generatedById to be set when
    // other.isGenerator is TRUE, and to be null when it is null or FALSE.
    return ObjectUtil.equalsAndNotNull(type, other.type)
        && ObjectUtil.equalsOrBothNull(packages, other.packages)
        && ObjectUtil.equalsOrBothNull(expirationDate, other.expirationDate)
        && (Boolean.TRUE.equals(other.isGenerator) ? generatedById != null : generatedById == null);
  }
}
