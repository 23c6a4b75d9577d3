/*
 * Named group of user ids within one organization, optionally carrying LDAP info. Membership is a
 * plain list: the setters replace it, userId appends to it and hasMember searches it. applyPatches
 * exposes only name and userIds to a Patch.
 */
package com.zenretor.model;

import com.zenretor.ldap.LdapGroupInfo;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;

public class Group implements Identifiable, Patchable {

  protected ObjectId id;
  protected String name;
  protected ObjectId organizationId;
  protected List<ObjectId> userIds;
  protected LdapGroupInfo ldapInfo;

  @Override
  public void applyPatches(Patch patch) {
    // Only name and userIds are handed to the Patch, under exactly these keys; organizationId and
    // ldapInfo are not patched here.
    patch.string(name, "name");
    patch.arrayObjectId(userIds, "userIds");
  }

  public boolean hasMember(User user) {
    // A null user, or a group with no list yet, is never a member. Otherwise ids are compared with
    // equals, so a user with id b is found in [a, b].
    if(user != null && userIds != null) {
      return userIds.contains(user.id);
    }
    return false;
  }

  public ObjectId getId() {
    return id;
  }
  public void setId(ObjectId id) {
    this.id = id;
  }
  public Group id(ObjectId id) {
    this.id = id;
    return this;
  }
  public LdapGroupInfo getLdapInfo() {
    return ldapInfo;
  }
  public void setLdapInfo(LdapGroupInfo ldapInfo) {
    this.ldapInfo = ldapInfo;
  }
  public Group ldapInfo(LdapGroupInfo ldapInfo) {
    this.ldapInfo = ldapInfo;
    return this;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public Group name(String name) {
    this.name = name;
    return this;
  }
  public ObjectId getOrganizationId() {
    return organizationId;
  }
  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }
  public Group organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }
  public List<ObjectId> getUserIds() {
    return userIds;
  }
  public void setUserIds(List<ObjectId> userIds) {
    this.userIds = userIds;
  }
  public Group userIds(List<ObjectId> userIds) {
    this.userIds = userIds;
    return this;
  }
  /**
   * Creates the list on first use and appends without checking for duplicates, so adding the same
   * id twice stores it twice.
   */
  public Group userId(ObjectId userId) {
    if (this.userIds==null) {
      this.userIds = new ArrayList<>();
    }
    this.userIds.add(userId);
    return this;
  }

}
