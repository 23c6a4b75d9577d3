/*
 * Carries a user id or invitee together with a license id and a license info string, all set
 * through chaining setters.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.license.LicenseInfo;

import org.bson.types.ObjectId;

public class NewAssignmentRequest {
  
  public ObjectId userId;
  public String invitee;
  public ObjectId licenseId;
  public String licenseInfo;
  
  public NewAssignmentRequest userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }
  
  public NewAssignmentRequest invitee(String invitee) {
    this.invitee = invitee;
    return this;
  }
  
  public NewAssignmentRequest licenseId(ObjectId licenseId) {
    this.licenseId = licenseId;
    return this;
  }
  
  public NewAssignmentRequest licenseInfo(String licenseInfo) {
    this.licenseInfo = licenseInfo;
    return this;
  }
  
  /**
   * Parses the stored string with LicenseInfo.fromCompositeString on every call. Null info yields
   * null without parsing.
   */
  public LicenseInfo getLicenseInfo() {
    if (this.licenseInfo != null) {
      return LicenseInfo.fromCompositeString(licenseInfo);
    }
    return null;
  }
}
