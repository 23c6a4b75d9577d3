/*
 * Carries a commit message; the fluent setter returns this for chaining.
 */
package com.zenretor.controllers.model;

public class VersionRequest {
  
  public String commitMessage;

  public VersionRequest commitMessage(String comment) {
    this.commitMessage = comment;
    return this;
  }
}
