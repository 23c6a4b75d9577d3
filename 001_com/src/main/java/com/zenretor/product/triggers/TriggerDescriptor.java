/*
 * Base for stored trigger definitions scoped to an organization. Subclasses supply the service
 * key, trigger type and input and output descriptors, while this class holds the persisted fields
 * and chainable setters. onCreate copies the subclass values into the stored fields, applyPatches
 * limits which fields a patch may change, and toActivityDescriptor turns the definition into the
 * activity form used by the workflow engine, which needs id to be set first.
 */
package com.zenretor.product.triggers;

import com.zenretor.model.service.zenvolor.ZenvolorMessageTriggerDescriptor;
import com.zenretor.product.common.Identifiable;
import com.zenretor.product.db.Patch;
import com.zenretor.product.integration.salesforce.trigger.SalesforceMessageTriggerDescriptor;
import com.zenretor.rest.Patchable;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.impl.activity.ActivityDescriptor;
import com.zenretor.workflow.impl.activity.InputDescriptor;
import com.zenretor.workflow.impl.activity.OutputDescriptor;

import java.util.Collection;

import org.bson.types.ObjectId;

public abstract class TriggerDescriptor implements Identifiable, Patchable {

  // define as new concrete implementations are added
  public static Class<?>[] SUBCLASSES = {
    SalesforceMessageTriggerDescriptor.class,
    ZenvolorMessageTriggerDescriptor.class};

  /**
   * Excluded from JSON and null until setDependencies is called.
   */
  @JsonIgnore
  protected Dependencies dependencies = null;

  public ObjectId id;
  public String description;
  public Boolean deleted;
  public String name;
  public ObjectId organizationId;
  /**
   * Kept as plain fields so the values returned by the abstract getters are stored; onCreate fills
   * them.
   */
  public String serviceKey;
  public String triggerType;

  public abstract String getServiceKey();
  public abstract String getTriggerType();

  public abstract Collection<InputDescriptor> getInputDescriptors();
  public abstract Collection<OutputDescriptor> getOutputDescriptors();

  public void setDependencies(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Resets deleted to null, which isDeleted reads as not deleted, so a new definition starts
   * active.
   */
  public void onCreate(final ObjectId organizationId) {
    organizationId(organizationId);
    serviceKey(getServiceKey());
    triggerType(getTriggerType());
    deleted(null);
  }

  @Override
  public void applyPatches(final Patch patch) {
    // Only description and name can be patched; all other fields keep their values.
    patch.string(description, "description");
    patch.string(name, "name");
  }

  public TriggerDescriptor() {
  }

  public TriggerDescriptor id(final ObjectId id) {
    this.id = id;
    return this;
  }

  @Override
  public ObjectId getId() {
    return id;
  }

  @Override
  public void setId(final ObjectId id) {
    this.id = id;
  }

  public TriggerDescriptor description(final String description) {
    this.description = description;
    return this;
  }

  public TriggerDescriptor deleted(final Boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  public TriggerDescriptor name(final String name) {
    this.name = name;
    return this;
  }

  public TriggerDescriptor organizationId(final ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public TriggerDescriptor serviceKey(final String serviceKey) {
    this.serviceKey = serviceKey;
    return this;
  }

  public TriggerDescriptor triggerType(final String triggerType) {
    this.triggerType = triggerType;
    return this;
  }

  /**
   * Null here, so toActivityDescriptor sets no feature unless a subclass overrides this.
   */
  public String getFeature() {
    return null;
  }

  /**
   * Null and FALSE both count as not deleted.
   */
  public boolean isDeleted() {
    return Boolean.TRUE.equals(deleted);
  }

  public boolean isValid() {
    return true;
  }

  /**
   * triggerType becomes the activity key and id is turned into a string, so a definition with a
   * null id throws NullPointerException here.
   */
  public ActivityDescriptor toActivityDescriptor() {
    final ActivityDescriptor descr = new ActivityDescriptor().name(name)
            .description(description)
            .key(triggerType)
            .descriptorId(id.toString())
            .inputDescriptors(getInputDescriptors())
            .outputDescriptors(getOutputDescriptors());
    if (getFeature() != null) {
      descr.feature(getFeature());
    }
    return descr;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
