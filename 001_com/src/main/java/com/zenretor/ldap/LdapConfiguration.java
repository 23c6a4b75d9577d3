/*
 * Holds one organization's LDAP connection and sync settings, which are changed through the
 * Patchable interface and checked by validate. applyPatches hands selected fields by name to a
 * Patch and, whenever the patch is not empty, also marks valid as false, so edited settings count
 * as unchecked. validate writes problems into a LdapValidationResult and returns whether the
 * settings are usable, but it does not touch the stored valid flag. isValid reads that flag, and
 * the rest are getters, setters and fluent setters that return this.
 */
package com.zenretor.ldap;

import com.zenretor.ldap.validation.LdapValidationResult;
import com.zenretor.model.license.LicenseInfo;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.util.I18nUtil;
import com.zenretor.util.StringUtil;

import org.bson.types.ObjectId;

public class LdapConfiguration implements Identifiable, Patchable<LdapConfiguration>{
  private ObjectId id;
  private String url;
  /**
   * Neither applyPatches nor validate covers this field.
   */
  private Long syncIntervalInHours;
  /**
   * Optional: when blank, validate adds only an info message, not an error.
   */
  private String groupGroupDn;
  private String adminGroupDn;
  private String userGroupDn;
  private String username;
  private String password;
  /**
   * The two auto-sync flags are not part of applyPatches, so a patch cannot change them here.
   */
  private Boolean autoSyncUsers;
  private Boolean autoSyncGroups;
  private LicenseInfo licenseInfo;
  private ObjectId organizationId;
  /**
   * Boxed so it can stay unset; getValid returns the raw value, while isValid maps null to false.
   */
  private Boolean valid;

  /**
   * Only url, the three group DNs, username, password and licenseInfo go to the patch; id,
   * organizationId, syncIntervalInHours and the auto-sync flags are left out.
   */
  @Override
  public void applyPatches(Patch patch) {
    patch        .string             (url,                             "url");
    patch        .string             (groupGroupDn,                    "groupGroupDn");
    patch        .string             (adminGroupDn,                    "adminGroupDn");
    patch        .string             (userGroupDn,                     "userGroupDn");
    patch        .string             (this.username,                   "username");
    patch        .string             (this.password,                   "password");
    patch        .object             (licenseInfo,                     "licenseInfo");
    // This runs after every field has been handed over, so any non-empty patch leaves the
    // configuration marked unvalidated until valid is set again.
    if (!patch.isEmpty()) {
      patch    .booleanFieldUnchecked (false,                          "valid");
    }
  }

  /**
   * Checks every rule instead of stopping at the first failure, so the result lists all problems
   * at once; blank means null or whitespace only. Example: a blank url and password with the other
   * fields set give two field errors and return false.
   */
  public boolean validate(LdapValidationResult validationResult) {
    boolean isValidConfiguration = true;
    if (StringUtil.isNullOrWhitespace(url)) {
      validationResult.errorInField(I18nUtil.i18n("You have not configured a URL for the connection."), "url");
      isValidConfiguration = false;
    }
    if (StringUtil.isNullOrWhitespace(username)) {
      validationResult.errorInField(I18nUtil.i18n("You have not configured a username for the connection."), "username");
      isValidConfiguration = false;
    }
    if (StringUtil.isNullOrWhitespace(password)) {
      validationResult.errorInField(I18nUtil.i18n("You have not configured a password for the connection."), "password");
      isValidConfiguration = false;
    }
    if (StringUtil.isNullOrWhitespace(userGroupDn)) {
      validationResult.errorInField(I18nUtil.i18n("You have not configured any users to synchronise."), "userGroupDn");
      isValidConfiguration = false;
    }
    if (StringUtil.isNullOrWhitespace(adminGroupDn)) {
      validationResult.errorInField(I18nUtil.i18n("You have not configured any administrators to synchronise."), "adminGroupDn");
      isValidConfiguration = false;
    }
    // This is the one check that leaves isValidConfiguration unchanged, so it can be true even
    // with no groups configured.
    if (StringUtil.isNullOrWhitespace(groupGroupDn)) {
      validationResult.info("You have not configured any groups to synchronise.");
    }
    // licenseInfo is checked only for null, not for its content.
    if (licenseInfo == null) {
      validationResult.errorInField(I18nUtil.i18n("You have not selected any license for the users."), "licenseInfo");
      isValidConfiguration = false;
    }

    return isValidConfiguration;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public Long getSyncIntervalInHours() {
    return syncIntervalInHours;
  }

  public void setSyncIntervalInHours(Long syncIntervalInHours) {
    this.syncIntervalInHours = syncIntervalInHours;
  }

  public String getGroupGroupDn() {
    return groupGroupDn;
  }

  public void setGroupGroupDn(String groupGroupDn) {
    this.groupGroupDn = groupGroupDn;
  }
  public String getAdminGroupDn() {
    return adminGroupDn;
  }

  public void setAdminGroupDn(String adminGroupDn) {
    this.adminGroupDn = adminGroupDn;
  }

  public String getUserGroupDn() {
    return userGroupDn;
  }

  public void setUserGroupDn(String userGroupDn) {
    this.userGroupDn = userGroupDn;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public Boolean getAutoSyncUsers() {
    return autoSyncUsers;
  }

  public void setAutoSyncUsers(Boolean autoSyncUsers) {
    this.autoSyncUsers = autoSyncUsers;
  }

  public Boolean getAutoSyncGroups() {
    return autoSyncGroups;
  }

  public void setAutoSyncGroups(Boolean autoSyncGroups) {
    this.autoSyncGroups = autoSyncGroups;
  }

  public LicenseInfo getLicenseInfo() {
    return licenseInfo;
  }

  public void setLicenseInfo(LicenseInfo licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  /**
   * Each fluent setter returns this for chaining, for example new
   * LdapConfiguration().url(u).username(n).password(p).
   */
  public LdapConfiguration url(String url) {
    this.url = url;
    return this;
  }

  public Boolean getValid() {
    return valid;
  }

  /**
   * A valid flag that was never set counts as false here.
   */
  public boolean isValid() {
    return Boolean.TRUE.equals(valid);
  }

  public void setValid(Boolean valid) {
    this.valid = valid;
  }

  public LdapConfiguration id(ObjectId id) {
    this.id = id;
    return this;
  }

  public LdapConfiguration syncIntervalInHours(Long syncIntervalInHours ) {
    this.syncIntervalInHours = syncIntervalInHours;
    return this;
  }

  public LdapConfiguration groupGroupDn(String groupGroupDn) {
    this.groupGroupDn = groupGroupDn;
    return this;
  }

  public LdapConfiguration adminGroupDn(String adminGroupDn) {
    this.adminGroupDn = adminGroupDn;
    return this;
  }

  public LdapConfiguration userGroupDn(String userGroupDn) {
    this.userGroupDn = userGroupDn;
    return this;
  }

  public LdapConfiguration username(String username) {
    this.username = username;
    return this;
  }

  public LdapConfiguration password(String password) {
    this.password = password;
    return this;
  }

  public LdapConfiguration autoSyncUsers( Boolean autoSync ) {
    this.autoSyncUsers = autoSync;
    return this;
  }

  public LdapConfiguration autoSyncGroups( Boolean autoSync ) {
    this.autoSyncGroups = autoSync;
    return this;
  }

  public LdapConfiguration organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public LdapConfiguration valid(Boolean valid) {
    this.valid = valid;
    return this;
  }

  public LdapConfiguration licenseInfo(LicenseInfo licenseInfo) {
    this.licenseInfo = licenseInfo;
    return this;
  }
}
