/*
 * Report entry for one editor workflow hit by a connector change: its id, its name, its worst
 * severity, and the executable versions affected. Each property has a getter, a setter, and a
 * fluent variant that returns this.
 */
package com.zenretor.product.integration.connector.changes;

import java.util.ArrayList;
import java.util.List;

public class ImpactedEditorWorkflow {

  protected String id;
  protected String name;
  /**
   * Kept as a ChangeSeverity constant name; ConnectorDescriptorChange parses it with valueOf when
   * comparing, so other text makes that comparison throw.
   */
  protected String severity;
  protected List<ImpactedExecutableWorkflow> versions;

  public ImpactedEditorWorkflow() {
  }

  public String getSeverity() {
    return severity;
  }

  public void setSeverity(String severity) {
    this.severity = severity;
  }

  public ImpactedEditorWorkflow severity(String severity) {
    this.severity = severity;
    return this;
  }

  public List<ImpactedExecutableWorkflow> getVersions() {
    return versions;
  }

  public void setVersions(List<ImpactedExecutableWorkflow> versions) {
    this.versions = versions;
  }

  /**
   * Creates the list on first use and appends without removing duplicates, so calling it twice
   * with the same version id lists that id twice.
   */
  public ImpactedEditorWorkflow version(ImpactedExecutableWorkflow version) {
    if (versions==null) {
      versions = new ArrayList<>();
    }
    versions.add(version);
    return this;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public ImpactedEditorWorkflow id(String id) {
    this.id = id;
    return this;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ImpactedEditorWorkflow name(String name) {
    this.name = name;
    return this;
  }
}
