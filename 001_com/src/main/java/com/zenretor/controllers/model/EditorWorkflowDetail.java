/*
 * Adds resolved owner and editor users to an editor workflow. getUserIds gives the owner and
 * editor ids for a user lookup, and resolve stores the matching users for getOwner and getEditor.
 */
package com.zenretor.controllers.model;

import com.zenretor.model.User;
import com.zenretor.product.engine.model.EditorWorkflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.types.ObjectId;

public class EditorWorkflowDetail extends EditorWorkflow {
  
  private User editor;
  private User owner;

  public EditorWorkflowDetail() {
  }
  
  public EditorWorkflowDetail(EditorWorkflow workflow) {
    super(workflow);
    // An unlocked workflow drops its lock time and editor id, so no editor is reported or
    // resolved.
    if (!workflow.isLocked()) {
      editorLock = null;
      editorId = null;
    }
  }

  public Set<ObjectId> getUserIds() {
    Set<ObjectId> userIds = new HashSet<>();
    if (ownerId != null) userIds.add(ownerId);
    if (editorId != null) userIds.add(editorId);
    return userIds;
  }
  
  public void resolve(Map<ObjectId, User> users) {
    // Checking containsKey first means an id absent from the map keeps any user already stored
    // instead of setting it to null.
    if (ownerId != null && users.containsKey(ownerId)) {
      owner = users.get(ownerId);
    }
    if (editorId != null && users.containsKey(editorId)) {
      editor = users.get(editorId);
    }
  }
  
  public User getEditor() {
    return editor;
  }
  public User getOwner() {
    return owner;
  }
}
