/*
 * Mutable record, identified by an ObjectId, that links an organization, a service key and an
 * action key to an editor workflow, case, workflow instance and activity instance. It also holds
 * configuration, input values and a lock timestamp. Each field has a getter, a plain setter and a
 * same-named setter that returns this for chaining. None of them validates or copies, so maps are
 * shared with the caller.
 */
package com.zenretor.model.service;

import com.zenretor.product.common.Identifiable;
import com.zenretor.workflow.api.model.TypedValue;

import java.util.Map;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;

public class ActionInstance implements Identifiable {

  /**
   * Exposed both through Identifiable's getId/setId and through the chaining id(...).
   */
  protected ObjectId id;
  protected ObjectId organizationId;
  protected String serviceKey;
  protected String actionKey;
  protected ObjectId editorWorkflowId;
  protected ObjectId caseId;
  protected ObjectId workflowInstanceId;
  /**
   * A String, unlike the other references here, which are ObjectId values.
   */
  protected String activityInstanceId;
  /**
   * Stored by reference, so changes made later through the caller's map are visible here.
   */
  protected Map<String, Object> configuration;
  /**
   * Input values by name, each a TypedValue; shared with the caller in the same way as
   * configuration.
   */
  protected Map<String, TypedValue> inputValues;
  /**
   * Null when unset; LocalDateTime carries no time zone.
   */
  protected LocalDateTime lock;

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(ObjectId id) {
    this.id = id;
  }

  public ActionInstance id(ObjectId id) {
    this.id = id;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public void setOrganizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
  }

  public ActionInstance organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public String getServiceKey() {
    return serviceKey;
  }

  public void setServiceKey(String serviceKey) {
    this.serviceKey = serviceKey;
  }

  public ActionInstance serviceKey(String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public String getActionKey() {
    return actionKey;
  }

  public void setActionKey(String actionKey) {
    this.actionKey = actionKey;
  }

  public ActionInstance actionKey(String actionKey) {
    this.actionKey = actionKey;
    return this;
  }

  public ObjectId getEditorWorkflowId() {
    return editorWorkflowId;
  }

  public void setEditorWorkflowId(ObjectId editorWorkflowId) {
    this.editorWorkflowId = editorWorkflowId;
  }

  public ActionInstance editorWorkflowId(ObjectId editorWorkflowId) {
    this.editorWorkflowId = editorWorkflowId;
    return this;
  }

  public ObjectId getCaseId() {
    return caseId;
  }

  public void setCaseId(ObjectId caseId) {
    this.caseId = caseId;
  }

  public ActionInstance caseId(ObjectId caseId) {
    this.caseId = caseId;
    return this;
  }

  public ObjectId getWorkflowInstanceId() {
    return workflowInstanceId;
  }

  public void setWorkflowInstanceId(ObjectId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
  }

  public ActionInstance workflowInstanceId(ObjectId workflowInstanceId) {
    this.workflowInstanceId = workflowInstanceId;
    return this;
  }

  public String getActivityInstanceId() {
    return activityInstanceId;
  }

  public void setActivityInstanceId(String activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
  }

  public ActionInstance activityInstanceId(String activityInstanceId) {
    this.activityInstanceId = activityInstanceId;
    return this;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
  }

  /**
   * Returns this so calls chain, for example new
   * ActionInstance().serviceKey(k).actionKey(a).configuration(m).
   */
  public ActionInstance configuration(Map<String, Object> configuration) {
    this.configuration = configuration;
    return this;
  }

  public Map<String, TypedValue> getInputValues() {
    return inputValues;
  }

  public void setInputValues(Map<String, TypedValue> inputValues) {
    this.inputValues = inputValues;
  }

  public ActionInstance inputValues(Map<String, TypedValue> inputValues) {
    this.inputValues = inputValues;
    return this;
  }

  public LocalDateTime getLock() {
    return lock;
  }

  public void setLock(LocalDateTime lock) {
    this.lock = lock;
  }

  public ActionInstance lock(LocalDateTime lock) {
    this.lock = lock;
    return this;
  }
}
