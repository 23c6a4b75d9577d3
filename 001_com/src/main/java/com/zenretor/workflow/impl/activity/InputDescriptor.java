package com.zenretor.workflow.impl.activity;

import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.types.DataType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes one input of an activity to the editor: its key, name, type and whether it is
 * required. An input with an auto-bind key is bound by the editor to the variable of that key; a
 * hidden one is not shown. Metadata is copied by the editor into the binding of the input.
 */
public class InputDescriptor {

  protected String key;
  protected String name;
  protected String description;
  protected DataType type;
  protected Boolean required;
  protected String autoBindKey;
  protected Map<String,Object> metadata;
  protected Map<String,Object> properties;
  /** Not mapped itself: the descriptor mappers keep it in the properties as "hidden". */
  @JsonIgnore
  protected Boolean hidden;

  public InputDescriptor() {
  }

  /** A copy; the metadata and properties maps are copied too. */
  public InputDescriptor(InputDescriptor other) {
    this.key = other.key;
    this.name = other.name;
    this.description = other.description;
    this.type = other.type;
    this.required = other.required;
    this.autoBindKey = other.autoBindKey;
    this.metadata = other.metadata != null ? new LinkedHashMap<>(other.metadata) : null;
    this.properties = other.properties != null ? new HashMap<>(other.properties) : null;
    this.hidden = other.hidden;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public InputDescriptor key(String key) {
    this.key = key;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public InputDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }

  public InputDescriptor type(DataType type) {
    this.type = type;
    return this;
  }

  public Boolean getRequired() {
    return required;
  }

  public InputDescriptor autoBindKey(String autoBindKey) {
    this.autoBindKey = autoBindKey;
    return this;
  }

  public InputDescriptor metadata(String key, Object value) {
    if (metadata == null) {
      metadata = new LinkedHashMap<>();
    }
    metadata.put(key, value);
    return this;
  }

  public Map<String,Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String,Object> properties) {
    this.properties = properties;
  }

  public Object getProperty(String key) {
    return properties != null ? properties.get(key) : null;
  }

  public boolean isHidden() {
    return Boolean.TRUE.equals(hidden);
  }

  public InputDescriptor hidden(boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  public InputDescriptor hidden(Boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  @Override
  public String toString() {
    return key;
  }
}
