package com.zenretor.workflow.impl.activity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;

/**
 * Describes a kind of activity or trigger to the editor: its key, texts and icon, the feature it
 * needs, the inputs it takes, the outputs it gives and the fields that configure it.
 */
public class ActivityDescriptor {

  protected String key;
  protected String name;
  protected String description;
  protected String icon;
  protected String feature;
  protected String mixin;
  /** Set for descriptors stored per organization, e.g. trigger descriptors. */
  protected String descriptorId;
  protected ObjectId organizationId;
  protected List<InputDescriptor> inputDescriptors;
  protected List<OutputDescriptor> outputDescriptors;
  /** Form fields that configure the activity in the editor. */
  protected List<Object> configurationFields;
  /** Only set when true, like the flags below. */
  protected Boolean isCore;
  protected Boolean isComingSoon;
  protected Boolean misconfigured;

  public String getKey() {
    return key;
  }

  public ActivityDescriptor key(String key) {
    this.key = key;
    return this;
  }

  public String getName() {
    return name;
  }

  public ActivityDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public ActivityDescriptor description(String description) {
    this.description = description;
    return this;
  }

  public ActivityDescriptor icon(String icon) {
    this.icon = icon;
    return this;
  }

  public ActivityDescriptor feature(String feature) {
    this.feature = feature;
    return this;
  }

  public ActivityDescriptor mixin(String mixin) {
    this.mixin = mixin;
    return this;
  }

  public ActivityDescriptor descriptorId(String descriptorId) {
    this.descriptorId = descriptorId;
    return this;
  }

  public ObjectId getOrganizationId() {
    return organizationId;
  }

  public ActivityDescriptor organizationId(ObjectId organizationId) {
    this.organizationId = organizationId;
    return this;
  }

  public List<InputDescriptor> getInputDescriptors() {
    return inputDescriptors;
  }

  public ActivityDescriptor inputDescriptor(InputDescriptor inputDescriptor) {
    if (inputDescriptors == null) {
      inputDescriptors = new ArrayList<>();
    }
    inputDescriptors.add(inputDescriptor);
    return this;
  }

  /** Replaces the input descriptors with a copy of the collection; null removes them. */
  public ActivityDescriptor inputDescriptors(Collection<InputDescriptor> inputDescriptors) {
    this.inputDescriptors = inputDescriptors != null ? new ArrayList<>(inputDescriptors) : null;
    return this;
  }

  public ActivityDescriptor outputDescriptor(OutputDescriptor outputDescriptor) {
    if (outputDescriptors == null) {
      outputDescriptors = new ArrayList<>();
    }
    outputDescriptors.add(outputDescriptor);
    return this;
  }

  /** Replaces the output descriptors with a copy of the collection; null removes them. */
  public ActivityDescriptor outputDescriptors(Collection<OutputDescriptor> outputDescriptors) {
    this.outputDescriptors = outputDescriptors != null ? new ArrayList<>(outputDescriptors) : null;
    return this;
  }

  public ActivityDescriptor configurationField(Object configurationField) {
    if (configurationFields == null) {
      configurationFields = new ArrayList<>();
    }
    configurationFields.add(configurationField);
    return this;
  }

  /** Marks the activity as part of the core set. */
  public ActivityDescriptor isCore() {
    this.isCore = true;
    return this;
  }

  /** Marks the activity as announced but not available yet. */
  public ActivityDescriptor isComingSoon() {
    this.isComingSoon = true;
    return this;
  }

  public void setIsComingSoon(boolean isComingSoon) {
    this.isComingSoon = isComingSoon;
  }

  /** Null leaves the flag out. */
  public ActivityDescriptor misconfigured(Boolean misconfigured) {
    this.misconfigured = misconfigured;
    return this;
  }

  public void setMisconfigured(boolean misconfigured) {
    this.misconfigured = misconfigured;
  }

  @Override
  public String toString() {
    return key;
  }
}
