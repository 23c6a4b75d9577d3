package com.zenretor.workflow.impl.activity;

import com.zenretor.workflow.api.json.JsonIgnore;
import com.zenretor.workflow.api.types.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes one output of an activity or trigger to the editor: its key, name and type. An output
 * with an auto-bind key is bound by the editor to the variable of that key; a hidden one is not
 * shown.
 */
public class OutputDescriptor {

  protected String key;
  protected String name;
  protected DataType type;
  protected String autoBindKey;
  protected Map<String,Object> properties;
  /** Not mapped itself: the descriptor mappers keep it in the properties as "hidden". */
  @JsonIgnore
  protected Boolean hidden;

  public OutputDescriptor() {
  }

  /** A copy; the properties map is copied too. */
  public OutputDescriptor(OutputDescriptor other) {
    this.key = other.key;
    this.name = other.name;
    this.type = other.type;
    this.autoBindKey = other.autoBindKey;
    this.properties = other.properties != null ? new HashMap<>(other.properties) : null;
    this.hidden = other.hidden;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public OutputDescriptor key(String key) {
    this.key = key;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public OutputDescriptor name(String name) {
    this.name = name;
    return this;
  }

  public DataType getType() {
    return type;
  }

  public void setType(DataType type) {
    this.type = type;
  }

  public OutputDescriptor type(DataType type) {
    this.type = type;
    return this;
  }

  public OutputDescriptor autoBindKey(String autoBindKey) {
    this.autoBindKey = autoBindKey;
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

  public OutputDescriptor hidden(boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  public OutputDescriptor hidden(Boolean hidden) {
    this.hidden = hidden;
    return this;
  }

  @Override
  public String toString() {
    return key;
  }
}
