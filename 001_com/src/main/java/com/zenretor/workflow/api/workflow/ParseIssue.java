package com.zenretor.workflow.api.workflow;

import java.util.Arrays;

/**
 * A problem found while reading or parsing a workflow.
 */
public class ParseIssue {

  public enum IssueType {
    error,
    warning
  }

  protected IssueType type;
  protected String message;
  /** the values filled into the message, so a client can show or translate it itself */
  protected String[] args;

  public ParseIssue(IssueType type, String message, String[] args) {
    this.type = type;
    this.message = message;
    this.args = args;
  }

  public IssueType getType() {
    return type;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return type + ": " + message + (args != null && args.length > 0 ? " " + Arrays.toString(args) : "");
  }
}
