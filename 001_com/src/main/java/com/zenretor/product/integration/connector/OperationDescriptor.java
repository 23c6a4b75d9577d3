/*
 * Holds an HTTP method, a path and the status code an operation expects. The static factories pair
 * each method constant from OperationRequest with a path and an expected status of 200. Chaining
 * expectedStatus afterwards replaces that default, for example POST(path).expectedStatus(201).
 */
package com.zenretor.product.integration.connector;

public class OperationDescriptor {
  
  protected String method;
  protected String path;
  /**
   * Boxed, so it is null when built through the no-argument constructor without setting it.
   */
  protected Integer expectedStatus;

  public static OperationDescriptor POST(String path) {
    return new OperationDescriptor()
      .method(OperationRequest.POST)
      .path(path)
      .expectedStatus(200);
  }

  public static OperationDescriptor GET(String path) {
    return new OperationDescriptor()
      .method(OperationRequest.GET)
      .path(path)
      .expectedStatus(200);
  }

  public static OperationDescriptor PUT(String path) {
    return new OperationDescriptor()
      .method(OperationRequest.PUT)
      .path(path)
      .expectedStatus(200);
  }

  public static OperationDescriptor DELETE(String path) {
    return new OperationDescriptor()
      .method(OperationRequest.DELETE)
      .path(path)
      .expectedStatus(200);
  }

  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  /**
   * Any string is accepted here, but OperationRequest.execute handles only POST, GET, PUT and
   * DELETE and throws for any other method.
   */
  public OperationDescriptor method(String method) {
    this.method = method;
    return this;
  }
  
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public OperationDescriptor path(String path) {
    this.path = path;
    return this;
  }

  public Integer getExpectedStatus() {
    return expectedStatus;
  }

  public void setExpectedStatus(Integer expectedStatus) {
    this.expectedStatus = expectedStatus;
  }

  public OperationDescriptor expectedStatus(Integer expectedStatus) {
    this.expectedStatus = expectedStatus;
    return this;
  }
}
