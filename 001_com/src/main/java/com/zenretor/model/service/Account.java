/*
 * Abstract base for a user's account with an external service, holding the owner, a service key
 * and an access control list that decides what other users may see. onCreate grants the creator
 * edit and view, and render then trims the object for a given viewer. applyPatches hands only the
 * access list to the patch. Subclasses can drop their own sensitive data by overriding
 * removeRestrictedInformation.
 */
package com.zenretor.model.service;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.model.service.zenvolor.ZenvolorAccount;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.UserIdentity;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.product.integration.box.BoxAccount;
import com.zenretor.product.integration.google.GoogleDriveAccount;
import com.zenretor.product.integration.salesforce.SalesforceAccount;
import com.zenretor.rest.HttpMethod;
import com.zenretor.rest.Patchable;
import com.zenretor.rest.RequestContext;

import org.bson.types.ObjectId;

public abstract class Account implements Patchable<Account>, Identifiable {

  public static final Class[] SUBCLASSES = {
    ZenvolorAccount.class,
    GoogleDriveAccount.class,
    SalesforceAccount.class,
    BoxAccount.class
  };

  protected ObjectId id;
  protected String serviceKey;
  protected ObjectId userId;
  protected AccessControlList access;
  /**
   * Stays null unless render finds the viewer lacks view access, then set to true.
   */
  public Boolean restricted;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public Account id(ObjectId id) {
    this.id = id;
    return this;
  }

  public String getServiceKey() {
    return serviceKey;
  }

  public void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }

  public Account serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public ObjectId getUserId() {
    return userId;
  }

  public void setUserId(ObjectId userId) {
    this.userId = userId;
  }

  public Account userId(ObjectId userId) {
    this.userId = userId;
    return this;
  }

  public AccessControlList getAccess() {
    return access;
  }

  public void setAccess(AccessControlList access) {
    this.access = access;
  }

  public Account access(AccessControlList access) {
    this.access = access;
    return this;
  }

  /**
   * Creates an empty list on first use so callers can add entries. This replaces null, which
   * hasAccess otherwise reads as no restriction at all.
   */
  public AccessControlList getAccessInitialized() {
    if (access == null) {
      access = new AccessControlList();
    }
    return access;
  }

  @Override
  public void applyPatches(Patch patch) {
    // Only the access list is handed to the patch, under the key "access".
    patch.object(this.access, "access");
  }

  public void onCreate(User actor, Organization organization) {
    this.getAccessInitialized().permission(new UserIdentity(actor.getId()), "edit");
    this.getAccessInitialized().permission(new UserIdentity(actor.getId()), "view");
  }

  public void render(User actor, Organization organization) {
    // The owner always gets the full object, including the access list, whatever the request
    // method.
    if (this.userId != null && actor != null && this.userId.equals(actor.id)) {
      return;
    }

    // Checked while access is still set. Nulling access first would make hasAccess return true and
    // expose the object.
    if (!hasAccess(organization, actor, "view")) {
      this.restricted = true;
      this.access = null;
      removeRestrictedInformation();
    }
    else {
      // the access list is only kept in responses to GET requests
      RequestContext requestContext = RequestContext.current();
      if (requestContext != null) {
        // Without a current request context, the list is kept.
        if (HttpMethod.GET != requestContext.getHttpMethod()) {
          this.access = null;
        }
      }
    }
  }

  public boolean hasAccess(Organization organization, User actor, String action) {
    // No list means no restriction, so every actor is allowed every action.
    if (access == null) {
      return true;
    }
    return access.hasPermission(organization, actor, action);
  }

  /**
   * Hook for subclasses to clear fields a viewer without view access must not see; it does nothing
   * here.
   */
  protected void removeRestrictedInformation() {

  }
}
