/*
 * A decision backed by one expression. eval computes the expression against the session and then
 * marks this decision's trace as fully progressed. partialEval only delegates to the expression
 * and records no trace progress.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnObject;

public class LiteralExpressionDecision extends AbstractDecision {
    
    private Expression expression;
    
    public LiteralExpressionDecision(IdAndName idAndName, Expression expression) {
        super(idAndName);
        this.expression = expression;
    }
    
    @Override
    public DmnObject eval(Session session) {
        DmnObject result = expression.eval(session);
        
        // Runs only after the expression has returned, so an exception thrown during evaluation
        // leaves the trace without full progress.
        getTrace(session).recordFullProgress();
        
        return result;
    }
    
    @Override
    public DmnObject partialEval(Session session) {
        return expression.partialEval(session);
    }
    
    /**
     * Looks up the trace by this decision's IdAndName.
     */
    private DecisionTrace getTrace(Session session) {
        return session.getTrace(getIdAndName());
    }

}
