/*
 * Builds a DmnString by evaluating each nested expression, converting each result with asDmnString
 * and joining the texts in list order with no separator. eval and partialEval share one routine
 * and differ only in which evaluation they apply to the parts. Equality and hash rest on the list
 * of expressions, and matching is not supported.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AnnotationExpression extends AbstractExpression {

    private List<Expression> expressions;

    public AnnotationExpression(Expression... expressions) {
        // Keeps a fixed-size list view backed by the varargs array.
        this.expressions = Arrays.asList(expressions);
    }

    public AnnotationExpression(List<Expression> expressions) {
        // Copies the given list, so later changes to the caller's list do not affect this
        // expression.
        this.expressions = new ArrayList<>(expressions);
    }

    @Override
    public DmnString eval(Session session) {
        return eval(expr -> expr.eval(session));
    }

    @Override
    public DmnString partialEval(Session session) {
        return eval(expr -> expr.partialEval(session));
    }

    /**
     * E.g. parts that evaluate to the strings "a" and "b" give "ab"; an expression with no parts
     * gives an empty DmnString.
     */
    public DmnString eval(Function<Expression,DmnObject> evalFunction) {
        return new DmnString(expressions.stream()
                .map(evalFunction)
                .map(eachDmnObj -> eachDmnObj.asDmnString().getValue())
                .collect(Collectors.joining()));
    }

    @Override
    public DmnLogical matches(DmnObject anInputObject, Session session) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((expressions == null) ? 0 : expressions.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AnnotationExpression other = (AnnotationExpression) obj;
        // Lists compare element by element, so the same parts in another order are not equal.
        if ((expressions == null && other.expressions != null) || !expressions.equals(other.expressions)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AnnotationExpression [" + expressions + "]";
    }

}
