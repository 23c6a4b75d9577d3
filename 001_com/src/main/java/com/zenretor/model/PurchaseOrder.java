/*
 * Holds one purchase order as public fields, each also reachable through a getter, a setter and a
 * fluent method that returns this for chaining. Links to other records are stored as ObjectId
 * values for the organization, the ordering user and the completing user. render swaps those ids
 * for the Organization and User objects taken from caller-supplied maps, so the related records
 * must be loaded into maps before it is called. getId and setId satisfy Identifiable.
 */
package com.zenretor.model;

import com.zenretor.product.common.Identifiable;

import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class PurchaseOrder implements Identifiable {

  public ObjectId id;
  public String address;
  public String billTo;
  public String billingType;
  public String company;
  /**
   * Boxed Boolean, so completed and rejected each have three states: true, false, or null when
   * never set; the getters return the boxed value, and unboxing a null one throws
   * NullPointerException.
   */
  public Boolean completed;
  /**
   * completedById, orderedById and organizationId are the stored links; completedBy, orderedBy and
   * organization stay null until render or a setter fills them.
   */
  public ObjectId completedById;
  public User completedBy;
  public Long count;
  /**
   * Joda LocalDateTime carries no time zone or offset.
   */
  public LocalDateTime created;
  public String emailAddress;
  /**
   * Both id lists are kept by reference: the setters and fluent methods store the caller's list,
   * and the getters hand back that same list.
   */
  public List<ObjectId> generatorIds;
  public List<ObjectId> licenseIds;
  public String licenseType;
  public String message;
  public ObjectId orderedById;
  public User orderedBy;
  public ObjectId organizationId;
  public Organization organization;
  public String phone;
  public Boolean rejected;

  /**
   * Each lookup runs only when its id is set, and the matching map must then be non-null. A set id
   * missing from its map makes Map.get return null, which overwrites the resolved field, e.g.
   * orderedById=A with no A in users leaves orderedBy null.
   */
  public void render(Map<ObjectId, Organization> organizations, Map<ObjectId, User> users) {
    if (organizationId != null) {
      organization(organizations.get(organizationId));
    }
    // Ordering and completing users both come from the one users map, so it has to hold both ids.
    if (orderedById != null) {
      orderedBy(users.get(orderedById));
    }
    if (completedById != null) {
      completedBy(users.get(completedById));
    }
  }

  /**
   * Identifiable accessors; id also has the fluent id(...) variant below.
   */
  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public PurchaseOrder id(ObjectId id) {
    this.id = id;
    return this;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public PurchaseOrder address(String address) {
    this.address = address;
    return this;
  }

  public String getBillTo() {
    return billTo;
  }

  public void setBillTo(String billTo) {
    this.billTo = billTo;
  }

  public PurchaseOrder billTo(String billTo) {
    this.billTo = billTo;
    return this;
  }

  public String getBillingType() {
    return billingType;
  }

  public void setBillingType(String billingType) {
    this.billingType = billingType;
  }

  public PurchaseOrder billingType(String billingType) {
    this.billingType = billingType;
    return this;
  }

  public String getCompany() {
    return company;
  }

  public void setCompany(String company) {
    this.company = company;
  }

  public PurchaseOrder company(String company) {
    this.company = company;
    return this;
  }

  public Boolean getCompleted() {
    return completed;
  }

  public void setCompleted(Boolean completed) {
    this.completed = completed;
  }

  /**
   * Like every fluent method here, assigns the field and returns this, e.g. new
   * PurchaseOrder().completed(true).completedById(uid).
   */
  public PurchaseOrder completed(Boolean completed) {
    this.completed = completed;
    return this;
  }

  public ObjectId getCompletedById() {
    return completedById;
  }

  public void setCompletedById(ObjectId completedById) {
    this.completedById = completedById;
  }

  public PurchaseOrder completedById(ObjectId completedById) {
    this.completedById = completedById;
    return this;
  }

  public User getCompletedBy() {
    return completedBy;
  }

  public void setCompletedBy(User completedBy) {
    this.completedBy = completedBy;
  }

  /**
   * Setting the resolved user leaves completedById as it was; render later overwrites completedBy
   * from completedById whenever that id is set.
   */
  public PurchaseOrder completedBy(User completedBy) {
    this.completedBy = completedBy;
    return this;
  }

  public Long getCount() {
    return count;
  }

  public void setCount(Long count) {
    this.count = count;
  }

  /**
   * count is a boxed Long, null until set.
   */
  public PurchaseOrder count(Long count) {
    this.count = count;
    return this;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public void setCreated(LocalDateTime created) {
    this.created = created;
  }

  public PurchaseOrder created(LocalDateTime created) {
    this.created = created;
    return this;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public void setEmailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
  }

  public PurchaseOrder emailAddress(String emailAddress) {
    this.emailAddress = emailAddress;
    return this;
  }

  public List<ObjectId> getGeneratorIds() {
    return generatorIds;
  }

  public void setGeneratorIds(List<ObjectId> generatorIds) {
    this.generatorIds = generatorIds;
  }

  public PurchaseOrder generatorIds(List<ObjectId> generatorIds) {
    this.generatorIds = generatorIds;
    return this;
  }

  public List<ObjectId> getLicenseIds() {
    return licenseIds;
  }

  public void setLicenseIds(List<ObjectId> licenseIds) {
    this.licenseIds = licenseIds;
  }

  public PurchaseOrder licenseIds(List<ObjectId> licenseIds) {
    this.licenseIds = licenseIds;
    return this;
  }

  public String getLicenseType() {
    return licenseType;
  }

  public void setLicenseType(String licenseType) {
    this.licenseType = licenseType;
  }

  public PurchaseOrder licenseType(String licenseType) {
    this.licenseType = licenseType;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public PurchaseOrder message(String message) {
    this.message = message;
    return this;
  }

  public ObjectId getOrderedById() {
    return orderedById;
  }

  public void setOrderedById(ObjectId orderedById) {
    this.orderedById = orderedById;
  }

  public PurchaseOrder orderedById(ObjectId orderedById) {
    this.orderedById = orderedById;
    return this;
  }

  public User getOrderedBy() {
    return orderedBy;
  }

  public void setOrderedBy(User orderedBy) {
    this.orderedBy = orderedBy;
  }

  public PurchaseOrder orderedBy(User orderedBy) {
    this.orderedBy = orderedBy;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public PurchaseOrder organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public Organization getOrganization() {
    return organization;
  }

  public void setOrganization(Organization organization) {
    this.organization = organization;
  }

  /**
   * Same rule as completedBy: organizationId is left alone, and render replaces this value from
   * organizationId when the id is set.
   */
  public PurchaseOrder organization(Organization organization) {
    this.organization = organization;
    return this;
  }

  public String getPhone() {
    return phone;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }

  public PurchaseOrder phone(String phone) {
    this.phone = phone;
    return this;
  }

  public Boolean getRejected() {
    return rejected;
  }

  public void setRejected(Boolean rejected) {
    this.rejected = rejected;
  }

  /**
   * rejected has the same three-state Boolean shape as completed; nothing in this class ties the
   * two together.
   */
  public PurchaseOrder rejected(Boolean rejected) {
    this.rejected = rejected;
    return this;
  }
}
