/*
 * Marker interface for endpoint expressions that are simple values; declares nothing.
 */
package com.zenvolor.dmn.run.expr;

public interface SimpleValueExpression extends EndpointExpression {
  
}
