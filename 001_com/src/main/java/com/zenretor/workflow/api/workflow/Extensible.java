package com.zenretor.workflow.api.workflow;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the model objects that carry free-form properties next to their typed fields.
 */
public class Extensible {

  protected Map<String,Object> properties;

  public Map<String,Object> getProperties() {
    return properties;
  }

  /**
   * Null when there are no properties or the key is not set.
   */
  public Object getProperty(String key) {
    return properties != null ? properties.get(key) : null;
  }

  /**
   * Sets the property, overwriting an existing value. The map is created on first use.
   */
  public void setProperty(String key, Object value) {
    if (properties == null) {
      properties = new HashMap<>();
    }
    properties.put(key, value);
  }

  /**
   * Removes the property and returns its old value, or null if it was not set.
   */
  public Object removeProperty(String key) {
    return properties != null ? properties.remove(key) : null;
  }

  public Extensible property(String key, Object value) {
    setProperty(key, value);
    return this;
  }

  /**
   * Like property, but a null value sets and removes nothing.
   */
  public Extensible propertyOpt(String key, Object value) {
    if (value != null) {
      setProperty(key, value);
    }
    return this;
  }
}
