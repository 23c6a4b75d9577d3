/*
 * Carries the raw body of an executed OperationRequest and parses it as JSON into a requested
 * type.
 */
package com.zenretor.product.integration.connector;

import com.zenretor.workflow.impl.json.JsonStreamMapper;

import java.io.StringReader;
import java.lang.reflect.Type;

public class OperationResponse {

  private final JsonStreamMapper jsonMapper;
  
  protected OperationRequest request;
  protected String response;

  public OperationResponse(OperationRequest request, String response) {
    this.request = request;
    this.response = response;
    this.jsonMapper = request.connector.dependencies.get(JsonStreamMapper.class);
  }

  /**
   * Returns null without parsing when the request failed. A parse error is recorded on the
   * connector as a ConnectorError that contains the raw body, and null is returned in that case
   * too.
   */
  public <T> T parseContentAs(Type type) {
    if (request.failed) {
      return null;
    }
    
    try {
      return jsonMapper.read(new StringReader(response), type);
    } catch (Exception e) {
      String typeText = type instanceof Class ? ((Class) type).getSimpleName() : type.toString();
      ConnectorError error = new ConnectorError(request, "Couldn't parse connector response as a " + typeText + ": " + response);
      request.connector.addError(error);
    }
    return null;
  }
}
