/*
 * Describes one object type from Salesforce for listing: its identifier, API name, label, active
 * and custom flags, and the list of its fields. The chainable setters fill the scalars, and
 * field() appends one field descriptor per call.
 */
package com.zenretor.controllers.model;

import com.zenretor.workflow.api.types.DataType;
import com.google.common.collect.Lists;

import java.util.List;

import org.bson.types.ObjectId;

/** Metadata of a Salesforce object. */
public class SalesforceObjectListItem {
  
  public ObjectId id;
  /** API name / key / identifier */
  public String name;
  /** human readable name / label */
  public String label;
  public boolean active;
  public boolean custom;
  /**
   * Starts as an empty list so field() can append straight away; entries keep the order of the
   * calls.
   */
  public List<DescriptorField> fields = Lists.newArrayList();

  public SalesforceObjectListItem id(ObjectId id) {
    this.id = id;
    return this;
  }

  public SalesforceObjectListItem name(String name) {
    this.name = name;
    return this;
  }

  public SalesforceObjectListItem label(String label) {
    this.label = label;
    return this;
  }
  
  public SalesforceObjectListItem active(boolean active) {
    this.active = active;
    return this;
  }
  
  public SalesforceObjectListItem custom(boolean custom) {
    this.custom = custom;
    return this;
  }

  /**
   * Builds a DescriptorField from the four values and appends it; duplicate keys are not checked,
   * so calling twice with the same key adds two entries.
   */
  public SalesforceObjectListItem field(String key, String name, DataType type, boolean active) {
    this.fields.add(new DescriptorField().key(key).name(name).active(active).type(type) );
    return this;
  }

  
}
