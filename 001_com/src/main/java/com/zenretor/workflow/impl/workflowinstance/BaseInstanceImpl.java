package com.zenretor.workflow.impl.workflowinstance;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime state that can carry stored properties. The map is created on the first set.
 */
public class BaseInstanceImpl {

  public Map<String,Object> properties;

  public Object getProperty(String key) {
    return properties != null ? properties.get(key) : null;
  }

  public void setProperty(String key, Object value) {
    if (properties == null) {
      properties = new HashMap<>();
    }
    properties.put(key, value);
  }

  public Object removeProperty(String key) {
    return properties != null ? properties.remove(key) : null;
  }
}
