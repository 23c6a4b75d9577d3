package com.zenretor.workflow.impl.data.source;

/**
 * Describes a data source that a workflow can read records from, as it is shown to the editor.
 */
public class DataSourceDescriptor {

  protected String key;
  protected String name;
  protected String description;

  public String getKey() {
    return key;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }
}
