/*
 * Describes a template for licenses: type, packages, expiry, owning organization and an autoAssign
 * flag. generate checks its arguments against the owning organization and builds a new License
 * from these fields. It stamps the creation time and records this generator's id on the license.
 * matches compares the four template fields with a profile's GeneratorConfig, and applyPatches
 * lets only sysadmin requests change fields.
 */
package com.zenretor.model.license;

import com.zenretor.model.Organization;
import com.zenretor.model.license.configuration.LicenseProfile;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.RequestContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class LicenseGenerator implements Identifiable, Patchable<LicenseGenerator> {

  public ObjectId id; // Internal property.
  /**
   * Null is treated like false by matches below.
   */
  public Boolean autoAssign;
  public LocalDateTime creationDate; // When this generator was created.
  public LocalDateTime expirationDate; // When this generator is invalid.
  public ObjectId organizationId; // The ID of the organization which this generator belongs to.
  // Transient property.
  public Organization organization;
  public List<String> packages; // The packages to which this generator grants access.
  public String type; // The type of licenses which this generator generates.

  public LicenseGenerator id(ObjectId id) {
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

  public LicenseGenerator autoAssign(Boolean autoAssign) {
    this.autoAssign = autoAssign;
    return this;
  }

  public Boolean getAutoAssign() {
    return autoAssign;
  }

  public void setAutoAssign(Boolean autoAssign) {
    this.autoAssign = autoAssign;
  }

  public LicenseGenerator creationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
    return this;
  }

  public LocalDateTime getCreationDate() {
    return creationDate;
  }

  public void setCreationDate(LocalDateTime creationDate) {
    this.creationDate = creationDate;
  }

  public LicenseGenerator expirationDate(LocalDateTime expirationDate) {
    this.expirationDate = expirationDate;
    return this;
  }

  public LocalDateTime getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(LocalDateTime expirationDate) {
    this.expirationDate = expirationDate;
  }

  public LicenseGenerator organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public LicenseGenerator organization(Organization organization) {
    this.organization = organization;

    return this;
  }

  public Organization getOrganization() {
    return organization;
  }

  public void setOrganization(Organization organization) {
    this.organization = organization;
  }

  public LicenseGenerator packages(Collection<String> packages) {
    if (packages != null) {
      this.packages = new ArrayList<String>(packages);
    }
    else {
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

  public LicenseGenerator type(String type) {
    this.type = type;
    return this;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public void applyPatches(Patch patch) {
    // Without a sysadmin context this writes nothing, so no field of a generator can be patched.
    RequestContext requestContext = RequestContext.current();
        if (requestContext != null && requestContext.isSysAdmin()) {
          patch.booleanField(autoAssign, "autoAssign");
          patch.objectId(organizationId, "organizationId");
          patch.array(packages, "packages");
          patch.date(expirationDate, "expirationDate");
        }
  }

  /**
   * isGenerator(true) makes License.matches accept this info only for licenses that have a
   * generatedById.
   */
  public LicenseInfo toLicenseInfo() {
    return new LicenseInfo()
        .type(type)
        .packages(packages)
        .expirationDate(expirationDate)
        .isGenerator(true);
  }

  public boolean expired() {
    return expirationDate != null && expirationDate.isBefore(LocalDateTime.now());
  }

  public License generate(ObjectId organizationId, ObjectId userId, String invitee) {
    // Exactly one holder is required: a userId together with an invitee throws, as do neither of
    // them.
    if (organizationId == null || (userId == null && invitee == null) || (userId != null && invitee != null)) {
      throw new IllegalArgumentException("The organizationId and a userId or invitee are required to generate a license.");
    }

    // A generator without an organizationId can issue licenses for any organization; otherwise the
    // IDs must be equal.
    if (this.organizationId != null && !this.organizationId.equals(organizationId)) {
      throw new IllegalArgumentException("This generator belongs to another organization.");
    }

    // If this generator has no id yet, generatedById stays null and the license looks
    // non-generated to License.matches.
    License license = new License()
        .organizationId(organizationId)
        .type(type)
        .packages(packages)
        .creationDate(LocalDateTime.now())
        .expirationDate(expirationDate)
        .generatedById(id);

    // The check above leaves exactly one of userId and invitee non-null, so exactly one of these
    // two branches runs.
    if (userId != null) {
      license.userId(userId);
    }

    if (invitee != null) {
      license.invitee(invitee);
    }

    return license;
  }

  public boolean matches(LicenseProfile.GeneratorConfig config){
    if (config == null) {
      return false;
    }

    // Types match when both are null or equal; for example, null against "basic" fails.
    if (type == null && config.getType() != null) {
      return false;
    }
    else if (type != null && !type.equals(config.getType())) {
      return false;
    }

    // Null matches only null; otherwise equality is decided by this list's equals.
    if (packages != null) {
      if (!packages.equals(config.getPackages())) {
        return false;
      }
    }
    else if (config.getPackages() != null) {
      return false;
    }

    // Expiry follows the same rule: null matches only null, otherwise LocalDateTime equality is
    // used.
    if (expirationDate != null) {
      if (!expirationDate.equals(config.getExpirationDate())) {
        return false;
      }
    }
    else if (config.getExpirationDate() != null) {
      return false;
    }

    // A null autoAssign matches only a config whose autoAssign() is false.
    if (autoAssign != null) {
      if (!autoAssign.equals(config.autoAssign())) {
        return false;
      }
    }
    else if (config.autoAssign()) {
      return false;
    }

    // Reached only when type, packages, expiry and autoAssign all agree.
    return true;
  }
}
