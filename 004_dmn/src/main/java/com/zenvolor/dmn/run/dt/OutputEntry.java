/*
 * Conclusion cell tying an expression to its OutputClause and owning DtRule; DtRule.evalConclusion
 * evaluates the expression and, for several entries, keys the value by the clause's id and name.
 */
package com.zenvolor.dmn.run.dt;

import com.zenvolor.dmn.run.Expression;

public class OutputEntry {
    OutputClause outputClause;
    Expression expression;
    DtRule rule;

    public OutputEntry(Expression outputEntryExpression, OutputClause outputClause, DtRule rule) {
        expression = outputEntryExpression;
        this.outputClause = outputClause;
        this.rule = rule;
    }

    @Override
    public String toString() {
        return "OutputEntry [expression=" + expression + "]";
    }
}
