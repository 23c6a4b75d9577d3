/*
 * Collects the settings for new licenses and converts the ones used for configuration into a
 * LicenseProfile.LicenseConfig. Creation date, organization id and user ids are carried here but
 * not passed to that config.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.license.configuration.LicenseProfile;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class NewLicenseRequest {
  
  public String type;
	public List<String> packages;
  public Long number;
  public LocalDateTime creationDate;
  public LocalDateTime expirationDate;
  public Boolean assignOnActivation;
  public ObjectId organizationId;
  
  public List<ObjectId> userIds;
  
  public NewLicenseRequest type(String type) {
    this.type = type;
    return this;
  }
  
  public NewLicenseRequest packages(List<String> packages) {
  	// Stores a copy, so later changes to the caller's list do not reach this request; null clears
  	// the packages.
  	if (packages != null) {
  		this.packages = new ArrayList<>(packages);
  	} else {
  		this.packages = null;
  	}
    return this;
  }
  
  public NewLicenseRequest number(Long number) {
    this.number = number;
    return this;
  }
  
  public NewLicenseRequest creationDate(LocalDateTime date) {
    this.creationDate = date;
    return this;
  }
  
  public NewLicenseRequest expirationDate(LocalDateTime date) {
    this.expirationDate = date;
    return this;
  }
  
  public NewLicenseRequest assignOnActivation(Boolean assignOnActivation) {
    this.assignOnActivation = assignOnActivation;
    return this;
  }
  
  public NewLicenseRequest organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  
  public NewLicenseRequest userIds(List<ObjectId> userIds) {
    this.userIds = userIds;
    return this;
  }

  public LicenseProfile.LicenseConfig toLicenseConfig() {
  	// Picks the constructor by whether packages is set: with packages they are passed as an array,
  	// otherwise the shorter form is used. Boolean.TRUE.equals turns assignOnActivation into a
  	// plain flag, so null and false both give false.
  	if (packages != null) {
  		return new LicenseProfile.LicenseConfig(type, number, expirationDate, Boolean.TRUE.equals(assignOnActivation), packages.toArray(new String[packages.size()]));
  	} else {
  		return new LicenseProfile.LicenseConfig(type, number, expirationDate, Boolean.TRUE.equals(assignOnActivation));
  	}
  }
}
