/*
 * Base for expressions whose value does not depend on the session: subclasses supply eval(), and
 * evaluation, partial evaluation, matching, hashing and equality all derive from that value.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.run.Session;

abstract class AbstractSimpleValueExpression extends AbstractExpression implements SimpleValueExpression {

    abstract DmnObject eval();

    @Override
    public DmnObject eval(Session session) {
        return eval();
    }

    @Override
    public DmnObject partialEval(Session session) {
        return eval(session);
    }

    @Override
    public DmnLogical matches(DmnObject anInputObject, Session session) {
        // Matching is delegated to the value's own matches against the input.
        return eval().matches(anInputObject);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        // Hash and equality call eval() each time, so two expressions of the same class with equal
        // values are equal.
        DmnObject obj = eval();
        result = prime * result + ((obj == null) ? 0 : obj.hashCode());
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
        // The same class is required, so a different subclass with an equal value is not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractSimpleValueExpression other = (AbstractSimpleValueExpression) obj;
        DmnObject thisDmnObj = eval();
        DmnObject otherDmnObj = other.eval();

        if (thisDmnObj == null) {
            if (otherDmnObj != null) {
                return false;
            }
        } else if (!thisDmnObj.equals(otherDmnObj)) {
            return false;
        }

        return true;
    }

}
