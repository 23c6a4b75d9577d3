package com.zenretor.workflow.api.workflow;

import java.util.Map;

/**
 * Script source with its mappings from script variable names to workflow variable ids.
 */
public class Script {

  protected String script;
  protected Map<String,String> mappings;

  public String getScript() {
    return script;
  }

  public Map<String,String> getMappings() {
    return mappings;
  }
}
