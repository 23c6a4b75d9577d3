/*
 * Carries the fields for creating a user, set through fluent setters that return this.
 * getLicenseInfo parses the license info string on demand.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.license.LicenseInfo;

import java.util.List;

import org.bson.types.ObjectId;

public class NewUser {
  
  public String emailAddress;
  public String password;
  public String firstName;
  public String lastName;
  public String color;
  /**
   * systemUser and external are boxed, so they stay null unless set, which is distinct from false.
   */
  public Boolean systemUser;
  public Boolean external;
  public String token;
  /**
   * organizationIds and license are stored as given, not copied.
   */
  public List<ObjectId> organizationIds;
  public ObjectId license;
  public String licenseInfo;
  
  /**
   * Named mailAddress but writes the emailAddress field.
   */
  public NewUser mailAddress(String mailAddress) {
    this.emailAddress = mailAddress;
    return this;
  }

  public NewUser firstName(String firstName) {
    this.firstName = firstName;
    return this;
  }

  public NewUser lastName(String lastName) {
    this.lastName = lastName;
    return this;
  }

  public NewUser color(String color) {
    this.color = color;
    return this;
  }

  public NewUser token(String token) {
    this.token = token;
    return this;
  }

  public NewUser systemUser(Boolean systemUser) {
    this.systemUser = systemUser;
    return this;
  }

  public NewUser external(Boolean external) {
    this.external = external;
    return this;
  }

  public NewUser organizationIds(List<ObjectId> organizationIds) {
    this.organizationIds = organizationIds;
    return this;
  }

  public NewUser license(ObjectId license) {
    this.license = license;
    return this;
  }

  public NewUser licenseInfo(String info) {
    this.licenseInfo = info;
    return this;
  }
  
  /**
   * Parses licenseInfo afresh on each call through LicenseInfo.fromCompositeString; a null string
   * returns null without parsing.
   */
  public LicenseInfo getLicenseInfo() {
    if (this.licenseInfo != null) {
      return LicenseInfo.fromCompositeString(licenseInfo);
    }
    return null;
  }

  public NewUser password(String password) {
    this.password = password;
    return this;
  }
}
