package com.zenretor.product.integration.connector;

import com.zenretor.workflow.api.json.TypeName;

/**
 * Sends a fixed header with every request, for example an API key header.
 */
@TypeName("header")
public class HeaderAuthentication implements ConnectorAuthentication {

  protected String name;
  protected String value;

  /**
   * Adds nothing while no header name is configured.
   */
  @Override
  public void apply(OperationRequest request) {
    if (name != null) {
      request.header(name, value);
    }
  }
}
