package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

/**
 * Base for expressions that treat partial evaluation as full evaluation and reject NULL unless a
 * subclass overrides canHandleNull.
 */
abstract class AbstractExpression implements Expression {

    @Override
    public DmnObject partialEval(Session session) {
        // the default partial evaluation behavior is identical with the full
        // evaluation.
        return eval(session);
    }

    @Override
    public boolean canHandleNull() {
        return false;
    }

}
