package com.zenretor.product.integration.connector;

import com.zenretor.workflow.api.json.TypeName;

/**
 * Adds a fixed query parameter to every request, for example an API key parameter.
 */
@TypeName("parameter")
public class ParameterAuthentication implements ConnectorAuthentication {

  protected String name;
  protected String value;

  /**
   * Adds nothing while no parameter name is configured; a null value is skipped by the request.
   */
  @Override
  public void apply(OperationRequest request) {
    if (name != null) {
      request.queryParameter(name, value);
    }
  }
}
