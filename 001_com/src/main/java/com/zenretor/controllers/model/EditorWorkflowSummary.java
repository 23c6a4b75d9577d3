/*
 * Flattens an editor workflow into a summary, compiling its access list against the caller's
 * identity ids. getUserIds exposes the owner and editor ids so the users can be fetched in one
 * lookup and handed back to resolve. The setters let the users be assigned directly instead.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.User;
import com.zenretor.product.acl.CompiledAccessControlList;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.workflow.api.model.WorkflowId;
import com.zenretor.workflow.api.workflow.Trigger;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class EditorWorkflowSummary {

  private WorkflowId id;
  private ObjectId latestVersion;
  private boolean published;
  private Trigger trigger;
  private LocalDateTime lastUpdated;
  private LocalDateTime editorLock;
  private ObjectId editorId;
  private User editor;
  private String name;
  private ObjectId ownerId;
  private User owner;
  private CompiledAccessControlList access;
  
  public EditorWorkflowSummary() {
  }
  
  public EditorWorkflowSummary(EditorWorkflow editorWorkflow, Set<ObjectId> identityIds) {
    // Access stays null when the workflow has no access list; otherwise it is compiled for the
    // given identity ids.
    if (editorWorkflow.getAccess() != null) {
      access = new CompiledAccessControlList(editorWorkflow.getAccess(), identityIds);
    }
    // Editor id and lock time are copied only while the workflow is locked, so an unlocked
    // workflow lists no editor.
    if (editorWorkflow.isLocked()) {
      editorId = editorWorkflow.getEditorId();
      editorLock = editorWorkflow.getEditorLock();
    }
    id = editorWorkflow.getId();
    lastUpdated = editorWorkflow.getLastUpdated();
    latestVersion = editorWorkflow.getLatestVersion();
    // Published just means a latest version exists, so a null latestVersion gives false.
    published = editorWorkflow.getLatestVersion()!=null;
    name = editorWorkflow.getName();
    ownerId = editorWorkflow.getOwnerId();
    trigger = editorWorkflow.getTrigger();
  }

  public Set<ObjectId> getUserIds() {
    Set<ObjectId> userIds = new HashSet<>();
    if (ownerId!=null) userIds.add(ownerId);
    if (editorId!=null) userIds.add(editorId);
    return userIds;
  }
  
  /**
   * Unlike the detail model, this assigns map.get directly, so an id missing from the map sets
   * that user to null.
   */
  public void resolve(Map<ObjectId, User> users) {
    if (ownerId!=null) {
      this.owner = users.get(ownerId);
    }
    if (editorId!=null) {
      this.editor = users.get(editorId);
    }
  }

  public CompiledAccessControlList getAccess() {
    return access;
  }
  public ObjectId getEditorId() {
    return editorId;
  }
  public User getEditor() {
    return editor;
  }
  public void setEditor(User editor) {
    this.editor = editor;
  }
  public LocalDateTime getEditorLock() {
    return editorLock;
  }
  public WorkflowId getId() {
    return id;
  }
  public LocalDateTime getLastUpdated() {
    return lastUpdated;
  }
  public ObjectId getLatestVersion() {
    return latestVersion;
  }
  public boolean isPublished() {
    return published;
  }
  public String getName() {
    return name;
  }
  public ObjectId getOwnerId() {
    return ownerId;
  }
  public User getOwner() {
    return owner;
  }
  public void setOwner(User owner) {
    this.owner = owner;
  }
  public Trigger getTrigger() {
    return trigger;
  }
}
