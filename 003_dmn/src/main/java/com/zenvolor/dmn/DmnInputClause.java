/*
 * Models an input column of a decision table. It holds the input expression, whose inferred item
 * definition gives the column's type, and it collects the condition cell at its own index from
 * each rule. Setting the expression links the expression back to this clause.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DmnInputClause extends DmnClause {

    /**
     * Used for reflective creation and leaves every field unset.
     */
    @SuppressWarnings("unused")
    private DmnInputClause()
    {}

    public DmnInputClause(DmnDecisionTable decision, DmnExpression expression, String id)
    {
       super( id );
       this.decisionTable = decision;
       // Goes through setExpression so that the expression's clause back link is set; a null
       // expression throws NullPointerException there.
       this.setExpression( expression );
    }

    @JsonManagedReference("clause")
    private DmnExpression expression;

    public DmnExpression getExpression() {
       return expression;
    }

    public void setExpression(DmnExpression expr) {
        this.expression = expr;
        expr.setClause(this);
    }

    @Override
    public DmnItemDefinition getItemDefinition() {
      return getExpression().inferItemDefinition();
    }

    @Override
    public List<DmnItemDefinition> getAllItemDefinitionsAlongComplexPath() {
        // A reference expression yields the chain of item definitions along its path from the
        // complex root type; any other expression yields a one-element list holding its inferred
        // definition.
        if (getExpression().isReference()) {
            DmnReferenceExpression reference = (DmnReferenceExpression) getExpression();
            return reference.getItemDefinitionsFromComplexRootType();
        } else {
            return Collections.singletonList(getItemDefinition());
        }
    }

    @Override
    public List<DmnExpression> getEntriesImpl(int clauseIndex) {

        ArrayList<DmnExpression> result = new ArrayList<DmnExpression>();
        for(DmnRule rule : decisionTable.getRules()) {
            // The rule's condition at clauseIndex is this column's cell. Each cell is re-linked to
            // this clause, and a rule with too few conditions makes get throw
            // IndexOutOfBoundsException.
            DmnExpression expression = rule.getCondition().get(clauseIndex);
            expression.setClause( this );
            result.add( expression );
        }
        return result;
    }

    @Override
    public int getClauseIndex() {
        // Found with equals-based indexOf, so the result is -1 when the clause is not in its
        // table's input list.
        return decisionTable.getInputClauses().indexOf(this);
    }

    @Override
    public String asText()
    {
       return getExpression().asText() ;
    }
    public DmnOutputClause getLinkedOutputClause()
    {
       // Null when the inferred item definition has no output-clause parent; hasLinkedOutputClause
       // tests exactly that.
       return getItemDefinition().getParentAsOutputClause();
    }
    public boolean hasLinkedOutputClause()
    {
       return getLinkedOutputClause() != null ;
    }

    @Override
    public <T> T accept(DmnVisitor visitor) {
       return visitor.visit(this);
    }
}
