/*
 * Marker interface grouping unary tests; it adds no members to Expression.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.run.Expression;

public interface SimpleUnaryTestExpression extends Expression {
  
}
