/*
 * Constant boolean expression whose eval wraps the stored flag in a new DmnBoolean on each call;
 * TRUE and FALSE are shared instances, yet the public constructor allows others, which compare
 * equal by value.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;

public class BooleanLiteralExpression extends AbstractSimpleValueExpression {

    public static BooleanLiteralExpression TRUE = new BooleanLiteralExpression(true);
    public static BooleanLiteralExpression FALSE = new BooleanLiteralExpression(false);

    private Boolean literal;

    public BooleanLiteralExpression(boolean aLiteral) {
        literal = aLiteral;
    }

    @Override
    public DmnObject eval() {
        return new DmnBoolean(literal);
    }

}
