/*
 * Documents one operation: its method, nickname, type, summary, notes, parameter list and error
 * responses, each set through a same-named setter that returns this. DocsApi sorts and
 * deduplicates operations by method, so method must be set before an operation is added to that
 * set.
 */
package com.zenretor.controllers.model;

import java.util.List;

public class DocsOperation {
  public String method;
  public String nickname;
  public String type;
  public List<DocsParameter> parameters;
  public String summary;
  public String notes;
  public List<DocsErrorResponse> errorResponses;

  public DocsOperation method(String method) {
    this.method=method;
    return this;
  }
  
  public DocsOperation nickname(String nickname) {
    this.nickname=nickname;
    return this;
  }
  
  public DocsOperation type(String type) {
    this.type=type;
    return this;
  }
  
  public DocsOperation parameters(List<DocsParameter> parameters) {
    this.parameters=parameters;
    return this;
  }
  
  public DocsOperation summary(String summary) {
    this.summary=summary;
    return this;
  }
  
  public DocsOperation notes(String notes) {
    this.notes=notes;
    return this;
  }
  
  public DocsOperation errorResponses(List<DocsErrorResponse> errorResponses) {
    this.errorResponses=errorResponses;
    return this;
  }
}
