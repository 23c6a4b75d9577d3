/*
 * Condition cell tying an expression to its InputClause and owning DtRule; DtRule.findInputEntry
 * matches entries by identity of inputClause.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.run.Expression;

class InputEntry {
    InputClause inputClause;
    DtRule rule;
    Expression expression;

    InputEntry(Expression inputEntryExpression, InputClause inputClause, DtRule rule) {
        expression = inputEntryExpression;
        this.inputClause = inputClause;
        this.rule = rule;
    }

    @Override
    public String toString() {
        return "InputEntry [expression=" + expression + "]";
    }
}
