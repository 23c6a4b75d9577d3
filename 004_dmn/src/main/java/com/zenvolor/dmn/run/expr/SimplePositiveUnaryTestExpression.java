/*
 * Marker interface that adds no members to the simple unary test type.
 */
package com.zenvolor.dmn.run.expr;

public interface SimplePositiveUnaryTestExpression extends SimpleUnaryTestExpression {

}
