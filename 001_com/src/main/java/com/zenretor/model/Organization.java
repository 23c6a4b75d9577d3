/*
 * Models an organization: its name, key and settings, and the id lists of admins, members, system
 * users and pending invitations. It also carries resolved User lists and per-caller flags.
 * Membership checks treat a null list the same as an empty one, so compact() can null out empty
 * lists without changing their answers. applyPatches feeds selected fields into a Patch, and adds
 * customCSS only for a system admin. Static helpers read, write and remove an organization id
 * stored as a property on Extensible and BaseInstanceImpl objects, converting it through
 * MongoHelper.
 */
package com.zenretor.model;

import com.zenretor.Configuration;
import com.zenretor.model.license.LicenseManager;
import com.zenretor.mongo.MongoHelper;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.workflow.Extensible;
import com.zenretor.workflow.impl.workflowinstance.BaseInstanceImpl;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class Organization implements Identifiable, Patchable<Organization> {

  /**
   * Property name under which the owning organization's id is stored on Extensible and
   * BaseInstanceImpl objects; every static helper below uses it.
   */
  public static final String KEY_ORGANIZATION_ID = "organizationId";

  public ObjectId id;
  public String name;
  public String key;
  /**
   * Set to true by resolveAdmin for an admin caller. It stays null rather than false when the
   * caller is not an admin.
   */
  public Boolean admin;
  public String emailSignature;
  public String customCSS;
  public LocalDateTime created;
  public ObjectId createdBy;
  public List<String> licenseProfileIds;
  /**
   * Only ever set to true, by resolveLicenseRequired; otherwise it keeps whatever it already held.
   */
  public Boolean licenseRequired;
  public String timeZone;
  /**
   * These lists start empty, but setters and compact() can make them null. Every reader below
   * therefore checks for null.
   */
  public List<ObjectId> adminIds = new ArrayList<>();
  public List<ObjectId> memberIds = new ArrayList<>();
  public List<ObjectId> systemUserIds = new ArrayList<>();

  /**
   * Counted together with memberIds by getMemberCount; hasInvitation looks an entry up by exact
   * string match.
   */
  public List<String> invitations = new ArrayList<>();

  public Boolean disabled;
  public String certificate;

  /**
   * Resolved User objects, set only through their setters. No code here keeps them in step with
   * adminIds or systemUserIds.
   */
  public List<User> admins;
  public List<User> systemUsers;

  @Override
  public void applyPatches(Patch patch) {
    patch.string(name, "name");
    patch.arrayObjectId(adminIds, "adminIds");
    patch.string(timeZone, "timeZone");
    patch.string(emailSignature, "emailSignature");
    // With no current request context, or a caller who is not a system admin, customCSS is left
    // out of the patch.
    RequestContext requestContext = RequestContext.current();
    if (requestContext!=null) {
      if (requestContext.isSysAdmin()) {
        patch.string(customCSS, "customCSS");
      }
    }
  }

  @Override
  public ObjectId getId() {
    return id;
  }
  public Organization id(ObjectId id) {
    this.id = id;
    return this;
  }
  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }
  /**
   * An organization counts as new until it has an id.
   */
  public boolean isNew() {
    return id==null;
  }

  public String getKey() {
    return key;
  }
  public void setKey(String key) {
    this.key = key;
  }
  public Organization key(String key) {
    this.key = key;
    return this;
  }
  public void setName(String name) {
    this.name = name;
  }
  public Organization name(String name) {
    this.name = name;
    return this;
  }
  /**
   * Returns the localized text for "Unnamed" when the name is null or empty; the field itself
   * keeps the original value.
   */
  public String getName() {
    if (name==null || name.isEmpty()) {
      return I18nUtil.i18n("Unnamed");
    }
    return name;
  }

  public Organization certificate(String certificate) {
    this.certificate = certificate;
    return this;
  }
  public ObjectId getCreatedBy() {
    return createdBy;
  }
  public void setCreatedBy(ObjectId createdBy) {
    this.createdBy = createdBy;
  }
  public Organization createdBy(ObjectId createdBy) {
    this.createdBy = createdBy;
    return this;
  }

  public LocalDateTime getCreated() {
    return created;
  }
  public void setCreated(LocalDateTime created) {
    this.created = created;
  }
  public Organization created(LocalDateTime created) {
    this.created = created;
    return this;
  }
  
  public String getCustomCSS() {
    return customCSS;
  }
  public void setCustomCSS(String customCSS) {
    this.customCSS = customCSS;
  }
  public Organization customCSS(String customCSS) {
    this.customCSS = customCSS;
    return this;
  }

  public Boolean getDisabled() {
    return disabled;
  }
  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }
  public Organization disabled(Boolean disabled) {
    this.disabled = disabled;
    return this;
  }
  
  public String getEmailSignature() {
    return emailSignature;
  }
  public void setEmailSignature(String emailSignature) {
    this.emailSignature = emailSignature;
  }
  public Organization emailSignature(String emailSignature) {
    this.emailSignature = emailSignature;
    return this;
  }
  
  public List<String> getLicenseProfileIds() {
    return licenseProfileIds;
  }
  public void setLicenseProfileIds(List<String> licenseProfileIds) {
    this.licenseProfileIds = licenseProfileIds;
  }
  public Organization licenseProfileIds(List<String> licenseProfiles) {
    this.licenseProfileIds = licenseProfiles;
    return this;
  }
  
  /**
   * Ignores null, creates the list on first use, and skips ids already present, so the list stays
   * free of duplicates.
   */
  public void addLicenseProfile(String profileId) {
    if (profileId == null) {
      return;
    }
    if (licenseProfileIds == null) {
      licenseProfileIds = new ArrayList<>();
    }
    if (!licenseProfileIds.contains(profileId)) {
      licenseProfileIds.add(profileId);
    }
  }
  
  public boolean hasLicenseProfile(String profileId) {
    return licenseProfileIds != null && licenseProfileIds.contains(profileId);
  }
  
  /**
   * Sets licenseRequired to true only when a user is given and the license manager finds no valid
   * license for this organization and that user. With a null user the manager is never consulted.
   * The flag is never reset to false here.
   */
  public Organization resolveLicenseRequired(User authenticatedUser, LicenseManager licenseManager) {
    if (authenticatedUser != null && !licenseManager.hasAnyValidLicense(this, authenticatedUser)) {
        licenseRequired = true;
    }
    return this;
  }

  public Boolean getAdmin() {
    return admin;
  }
  public void setAdmin(Boolean admin) {
    this.admin = admin;
  }
  public Organization admin(Boolean admin) {
    this.admin = admin;
    return this;
  }
  /**
   * Marks admin true when the user's id is in adminIds. A null user or a non-admin leaves the flag
   * untouched.
   */
  public Organization resolveAdmin(User authenticatedUser) {
    if (authenticatedUser != null && hasAdmin(authenticatedUser.id)) {
      admin = true;
    }
    return this;
  }

  public List<ObjectId> getAdminIds() {
    return adminIds;
  }
  public void setAdminIds(List<ObjectId> adminIds) {
    this.adminIds = adminIds;
  }
  public Organization adminIds(List<ObjectId> admins) {
    this.adminIds = admins;
    return this;
  }
  /**
   * Creates the list if needed and appends without a duplicate check, unlike addSystemUser; a null
   * id is appended as well.
   */
  public Organization adminId(ObjectId adminId) {
    if (this.adminIds == null) {
      this.adminIds = new ArrayList<>();
    }
    this.adminIds.add(adminId);
    return this;
  }

  public List<User> getAdmins() {
    return admins;
  }

  public void setAdmins(List<User> admins) {
    this.admins = admins;
  }
  public Organization admins(List<User> admins) {
    this.admins = admins;
    return this;
  }

  public List<ObjectId> getMemberIds() {
    return memberIds;
  }
  public void setMemberIds(List<ObjectId> memberIds) {
    this.memberIds = memberIds;
  }
  public Organization memberIds(List<ObjectId> members) {
    this.memberIds = members;
    return this;
  }
  /**
   * Same lazy creation and unchecked append as adminId.
   */
  public Organization memberId(ObjectId memberId) {
    if (this.memberIds == null) {
      this.memberIds = new ArrayList<>();
    }
    this.memberIds.add(memberId);
    return this;
  }


  public List<ObjectId> getSystemUserIds() {
    return systemUserIds;
  }
  public void setSystemUserIds(List<ObjectId> systemUserIds) {
    this.systemUserIds = systemUserIds;
  }
  public Organization systemUserIds(List<ObjectId> systemUsers) {
    this.systemUserIds = systemUsers;
    return this;
  }

  public List<User> getSystemUsers() {
    return systemUsers;
  }
  public void setSystemUsers(List<User> systemUsers) {
    this.systemUsers = systemUsers;
  }
  public Organization systemUsers(List<User> systemUsers) {
    this.systemUsers = systemUsers;
    return this;
  }

  public List<String> getInvitations() {
    return invitations;
  }
  public void setInvitations(List<String> invitations) {
    this.invitations = invitations;
  }
  public Organization invitations(List<String> invitations) {
    this.invitations = invitations;
    return this;
  }

  public boolean isDisabled() {
    return Boolean.TRUE.equals(disabled);
  }

  /**
   * The null check matters here: DateTimeZone.forID(null) returns the default zone rather than
   * null. An unknown stored id makes forID throw IllegalArgumentException on every call.
   */
  public DateTimeZone getTimeZone() {
    if (timeZone != null) {
      return DateTimeZone.forID(timeZone);
    }
    return null;
  }
  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public Organization timeZone(String timeZone) {
    this.timeZone = timeZone;
    return this;
  }

  /**
   * Counts member ids plus invitations, excluding system users, and counts a null list as zero.
   * For example, 3 member ids and 2 invitations give 5.
   */
  public int getMemberCount() {
    int count = 0;
    if (memberIds!=null) {
      count += memberIds.size();
    }
    if (invitations!=null) {
      count += invitations.size();
    }
    return count;
  }

  /**
   * Replaces each empty id or invitation list with null, in place, and returns this. The has*
   * checks and getMemberCount give the same answers afterwards. adminId, memberId and
   * addSystemUser recreate a list when needed.
   */
  public Organization compact() {
    if (memberIds!=null && memberIds.isEmpty()) {
      memberIds = null;
    }
    if (adminIds!=null && adminIds.isEmpty()) {
      adminIds = null;
    }
    if (systemUserIds!=null && systemUserIds.isEmpty()) {
      systemUserIds = null;
    }
    if (invitations!=null && invitations.isEmpty()) {
      invitations = null;
    }
    return this;
  }

  public boolean hasInvitation(String invitee) {
    if (invitations!=null && invitee!=null) {
      return invitations.contains(invitee);
    }
    return false;
  }

  /**
   * A user in systemUserIds counts as a member even when absent from memberIds. A null id is never
   * a member.
   */
  public boolean hasMember(ObjectId userId) {
    if (userId==null) {
      return false;
    }
    if (memberIds!=null && memberIds.contains(userId)) {
      return true;
    }
    if (systemUserIds!=null && systemUserIds.contains(userId)) {
      return true;
    }
    return false;
  }

  /**
   * True only when every id is a member. A null or empty list yields true, and a null entry yields
   * false because hasMember rejects null.
   */
  public boolean hasMembers(List<ObjectId> userIds) {
    if (userIds != null) {
      for (ObjectId userId : userIds) {
        if (!hasMember(userId)) {
          return false;
        }
      }
    }
    return true;
  }

  public boolean hasAdmin(ObjectId userId) {
    return (userId != null && adminIds != null && adminIds.contains(userId));
  }

  public boolean hasSystemUser(ObjectId userId) {
    return (userId != null && systemUserIds != null && systemUserIds.contains(userId));
  }

  /**
   * Puts the id into both adminIds and systemUserIds, skipping either list if it already holds the
   * id. After this call a system user is therefore always also an admin. A null id changes
   * nothing.
   */
  public void addSystemUser(ObjectId userId) {
    if (userId != null) {
      if (!hasAdmin(userId)) {
        if (adminIds == null) {
          adminIds = new ArrayList<>();
        }
        adminIds.add(userId);
      }
      if (!hasSystemUser(userId)) {
        if (systemUserIds == null) {
          systemUserIds = new ArrayList<>();
        }
        systemUserIds.add(userId);
      }
    }
  }
  
  /**
   * Acts only in on-premise mode; otherwise the user list is never read. Users whose
   * isSystemUser() is false are skipped. In on-premise mode the list must not be null.
   */
  public void addAllSystemUsers(List<User> systemUsers, Configuration configuration) {
    if (configuration.isModeOnPremise()) {
      for (User user : systemUsers) {
        if (user.isSystemUser()) {
          addSystemUser(user.id);
        }
      }
    }  
  }

  /**
   * Returns null for a null object, otherwise the raw property value.
   */
  private static Object getOrganizationIdObject(Extensible extensible) {
    return extensible!=null ? extensible.getProperty(KEY_ORGANIZATION_ID) : null;
  }

  /**
   * Converts whatever value is stored to an ObjectId through MongoHelper.toObjectId. A null object
   * or a missing property passes null to that conversion.
   */
  public static ObjectId getOrganizationIdObjectId(Extensible extensible) {
    Object organizationId = getOrganizationIdObject(extensible);
    return MongoHelper.toObjectId(organizationId);
  }
  
  /**
   * Same lookup as the Extensible overload, but public and for BaseInstanceImpl.
   */
  public static Object getOrganizationIdObject(BaseInstanceImpl baseInstanceImpl) {
    return baseInstanceImpl!=null ? baseInstanceImpl.getProperty(KEY_ORGANIZATION_ID) : null;
  }

  public static ObjectId getOrganizationIdObjectId(BaseInstanceImpl baseInstanceImpl) {
    Object organizationId = getOrganizationIdObject(baseInstanceImpl);
    return MongoHelper.toObjectId(organizationId);
  }


  /**
   * A null id removes the property instead of storing null; a null object is ignored.
   */
  public static void setOrganizationId(Extensible extensible, ObjectId organizationId) {
    if (extensible!=null) {
      if (organizationId!=null) {
        extensible.setProperty(KEY_ORGANIZATION_ID, organizationId);
      } else {
        extensible.removeProperty(KEY_ORGANIZATION_ID);
      }
    }
  }

  /**
   * Same store-or-remove rule as the Extensible overload.
   */
  public static void setOrganizationId(BaseInstanceImpl baseInstanceImpl, ObjectId organizationId) {
    if (baseInstanceImpl!=null) {
      if (organizationId!=null) {
        baseInstanceImpl.setProperty(KEY_ORGANIZATION_ID, organizationId);
      } else {
        baseInstanceImpl.removeProperty(KEY_ORGANIZATION_ID);
      }
    }
  }

  /**
   * Removes the property and returns its former value converted to an ObjectId. With a null
   * object, null is passed to the conversion.
   */
  public static ObjectId removeOrganizationId(Extensible extensible) {
    Object organizationId = extensible!=null ? extensible.removeProperty(KEY_ORGANIZATION_ID) : null;
    return MongoHelper.toObjectId(organizationId);
  }
}
