/*
 * Marker type for interval bounds that adds nothing to SimplePositiveUnaryTestExpression.
 */
package com.zenvolor.dmn.run.expr;

public interface EndpointExpression extends SimplePositiveUnaryTestExpression {

}
