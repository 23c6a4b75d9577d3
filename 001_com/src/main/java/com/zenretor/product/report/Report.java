/*
 * Holds a report definition: a source string, a where condition, group-by bindings, column
 * selections, an order-by binding, naming and ownership fields, and an access list. Fluent methods
 * return the same report for chaining. The list adders create their list on first use and append,
 * while the list setters replace it. applyPatches hands the editable fields to a Patch, keeping
 * nameLower in step with name and stamping lastUpdated. Access checks pass for everyone while no
 * access list is set.
 */
package com.zenretor.product.report;

import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.acl.AccessControlList;
import com.zenretor.product.acl.AccessControlledObject;
import com.zenretor.product.acl.AccessIdentity;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.rest.Patchable;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class Report implements AccessControlledObject, Identifiable, Patchable {

  protected ObjectId id;
  protected ObjectId creatorId;
  protected LocalDateTime created;
  protected String description;
  protected String from;
  protected List<Binding> groupBy;
  protected String name;
  /**
   * Lower-cased copy of name; applyPatches refreshes it only when the patch updates name.
   */
  protected String nameLower;
  protected ObjectId organizationId;
  protected List<Selection> selections;
  protected Condition where;
  protected LocalDateTime lastUpdated;
  protected Binding orderBy;

  /**
   * Null means unrestricted: each hasAccess overload returns true before consulting it.
   */
  protected AccessControlList access;

  @Override
  public void applyPatches(Patch patch) {
    patch.string(name,"name");
    // nameLower is written only when the patch updates name, so "Sales Q1" gives "sales q1" and a
    // null name gives a null nameLower; otherwise this method leaves nameLower alone.
    if (patch.hasFieldUpdate("name")){
      patch.stringUnchecked(name != null ? name.toLowerCase() : null,"nameLower");
    }
    patch.string(description,"description");
    patch.string(from,"from");
    patch.arrayObject(groupBy,"groupBy");
    patch.arrayObject(selections,"selections");
    patch.object(where,"where");
    // Stamped with the current time on every call, whatever fields the patch changes.
    patch.dateUnchecked(Time.now(), "lastUpdated");
    patch.object(orderBy,"orderBy");
    patch.object(access,"access");
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public Report id(ObjectId id) {
    this.id = id;
    return this;
  }

  public ObjectId getCreatorId() {
    return creatorId;
  }

  public void setCreatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
  }

  public Report creatorId(ObjectId creatorId) {
    this.creatorId = creatorId;
    return this;
  }

  public LocalDateTime getCreated() {
    return created;
  }

  public void setCreated(LocalDateTime created) {
    this.created = created;
  }

  public Report created(LocalDateTime created) {
    this.created = created;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Report description(String description) {
    this.description = description;
    return this;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public Report from(String from) {
    this.from = from;
    return this;
  }

  public List<Binding> getGroupBy() {
    return groupBy;
  }

  public void setGroupBy(List<Binding> groupBy) {
    this.groupBy = groupBy;
  }

  /**
   * Wraps the expression in a new Binding and appends it, so groupBy("a") then groupBy("b") leaves
   * two bindings in that order.
   */
  public Report groupBy(String groupBy) {
    return groupBy(new Binding().expression(groupBy));
  }

  /**
   * Creates the list on first use so appending works on a fresh report.
   */
  public Report groupBy(Binding groupBy) {
    if (this.groupBy == null) {
      this.groupBy = new ArrayList<>();
    }
    this.groupBy.add(groupBy);
    return this;
  }

  /**
   * Replaces the whole list rather than appending; a later single-binding call appends to the list
   * passed here.
   */
  public Report groupBy(List<Binding> groupBy) {
    this.groupBy = groupBy;
    return this;
  }

  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public Report lastUpdated(LocalDateTime lastUpdated) {
    this.lastUpdated = lastUpdated;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Report name(String name) {
    this.name = name;
    return this;
  }

  public String getNameLower() {
    return nameLower;
  }

  public void setNameLower(String nameLower) {
    this.nameLower = nameLower;
  }

  public Report nameLower(String nameLower) {
    this.nameLower = nameLower;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public Report organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public List<Selection> getSelections() {
    return selections;
  }

  public void setSelections(List<Selection> selections) {
    this.selections = selections;
  }

  /**
   * Appends, creating the list on first use; selections(List) replaces it instead.
   */
  public Report selection(Selection selection) {
    if (selections == null)
      selections = new ArrayList<>();
    selections.add(selection);
    return this;
  }

  public Report selections(List<Selection> selections) {
    this.selections = selections;
    return this;
  }

  /**
   * False for a null id or when no selections are set; otherwise true if any selection's id equals
   * selectionId, so a selection with a null id never matches.
   */
  public boolean hasSelection(String selectionId) {
    if (selectionId == null || selections == null) {
      return false;
    }
    return selections.stream()
        .filter(selection -> selectionId.equals(selection.getId()))
        .count() > 0;
  }


  public Condition getWhere() {
    return where;
  }

  public void setWhere(Condition where) {
    this.where = where;
  }

  public Report where(Condition where) {
    this.where = where;
    return this;
  }

  public Binding getOrderBy() {
    return orderBy;
  }

  public void setOrderBy(Binding orderBy) {
    this.orderBy = orderBy;
  }

  public Report orderBy(Binding orderBy) {
    this.orderBy = orderBy;
    return this;
  }

  public boolean hasOrderBy() {
    return orderBy != null;
  }

  @Override
  public AccessControlList getAccess() {
    return access;
  }

  @Override
  public void setAccess(AccessControlList access) {
    this.access = access;
  }

  public Report access(AccessControlList access) {
    this.access = access;
    return this;
  }

  @Override
  public boolean hasAccess(AccessIdentity identity, String action) {
    if (access == null) {
      return true;
    }
    return access.hasPermission(identity, action);
  }

  @Override
  public boolean hasAccess(Organization organization, User user, String... actions) {
    if (access == null) {
      return true;
    }
    // Builds identities from the organization id, user id and the user's group ids, then lets the
    // list judge them against the actions; organization and user must be non-null once an access
    // list is set.
    List<AccessIdentity> identities = AccessControlList.createAllIdentities(organization.id, user.id, user.groupIds);
    return access.hasPermission(identities, actions);
  }

  @Override
  public boolean hasViewAccess(Organization organization, User user) {
    // Passes both "view" and "implicitView" to the multi-action check.
    return hasAccess(organization, user, "view", "implicitView");
  }


}
