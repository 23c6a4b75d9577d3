/*
 * Strategy that adds credentials to an outgoing OperationRequest; SUBCLASSES lists the known
 * implementations.
 */
package com.zenretor.product.integration.connector;

public interface ConnectorAuthentication {
  
  Class<?>[] SUBCLASSES = new Class[]{
    HeaderAuthentication.class,
    ParameterAuthentication.class,
    BasicAuthentication.class,
  };

  void apply(OperationRequest request);

}
