/*
 * Models one row of a decision table: ordered lists of condition, conclusion and annotation cells
 * that line up by position with the table's input clauses, output clauses and annotation
 * definitions. Adding or setting a cell links it to the clause or definition at the same index.
 * The add methods turn a row that outgrows its table into a DmnDiagramBuildUpException. The
 * instance initializer creates all three lists empty, so every constructor starts with them
 * non-null.
 */
package com.zenvolor.dmn;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

public class DmnRule {

    /**
     * Called by the public constructor through this() and left available for reflective creation;
     * it leaves id and decisionTable null.
     */
    private DmnRule()
    {
    }
    public DmnRule(String id, DmnDecisionTable decisionTable)
    {
       this();
       this.id = id;
       this.decisionTable = decisionTable;
    }

    protected String id;

    @JsonManagedReference("rule")
    protected List<DmnExpression> annotation ;

    protected List<DmnExpression> condition ;

    protected List<DmnExpression> conclusion ;

    @JsonBackReference
    DmnDecisionTable decisionTable;
    {
        // Instance initializers run before any constructor body, so the lists exist even for
        // reflectively created rules.
        this.annotation = new ArrayList<DmnExpression>();
        this.condition = new ArrayList<DmnExpression>();
        this.conclusion = new ArrayList<DmnExpression>();
    }

    public List<DmnExpression> getAnnotations() {
        return annotation ;
    }
    public List<DmnAnnotationExpression> getAnnotationExpressions()
    {
        List<DmnAnnotationExpression> result = new ArrayList<DmnAnnotationExpression>();
        // Converts each stored cell, keeping length and order: an annotation passes through, an
        // "any" cell becomes an empty DmnAnnotationExpression, and any other expression is
        // wrapped. The new instances are not linked to a definition or to this rule.
        for( DmnExpression expression: annotation )
        {
            if( expression.isAnnotation())
            {
                DmnAnnotationExpression annotationExpression = (DmnAnnotationExpression) expression ;
                result.add( annotationExpression );
            }
            else if ( expression.isAny())
            {
                result.add( new DmnAnnotationExpression() );
            }
            else
            {
                result.add( new DmnAnnotationExpression( expression ) );
            }
        }
        return result;
    }
    public void setAnnotations(DmnAnnotationExpression... annotations) {
        setAnnotations( Arrays.asList( annotations ) );
    }

    public void setAnnotations(List<DmnAnnotationExpression> annotations) {
        List<DmnAnnotationDefinition> annotationDefinitions = decisionTable.getAnnotationDefinitions();
        // Only the incoming count is checked here. With 3 definitions, 1 existing cell and 3
        // incoming, this check passes, two cells are appended, and the third addAnnotation throws.
        if (annotations.size() > annotationDefinitions.size())
            throw new DmnDiagramBuildUpException("The count of annotation expressions in a row exceeds the count of annotation definitions");

        if (this.annotation == null)
            this.annotation = new ArrayList<DmnExpression>();
        for (int i = 0; i < annotations.size(); i++) {
            DmnAnnotationExpression currentAnnotation = annotations.get(i);
            addAnnotation(currentAnnotation);
        }
    }
    public void addAnnotation(DmnAnnotationExpression currentAnnotation) {
        List<DmnAnnotationDefinition> annotationDefinitions = decisionTable.getAnnotationDefinitions();
        // The new cell takes the next free position and is paired with the definition at that
        // index; the first annotation gets definition 0.
        int index = this.annotation.size();
        if (annotationDefinitions.size() <= index)
            throw new DmnDiagramBuildUpException("The count of annotation expressions in a row would exceed the count of annotation definitions");
        DmnAnnotationDefinition currentDefinition = annotationDefinitions.get(index);
        currentAnnotation.setAnnotationDefinition(currentDefinition);
        currentAnnotation.setRule(this);
        // Also links the definition back to this rule's table on each add.
        currentDefinition.setDecisionTable(decisionTable);
        this.annotation.add(currentAnnotation);
    }
    public List<DmnExpression> getCondition() {
        return condition;
    }
    public DmnExpression getConditionAt(int index) {
        // Returns null past the end of the list, but a negative index still reaches get and
        // throws.
        if (condition != null && condition.size() > index) {
            return condition.get(index);
        }
        return null;
    }
    public List<DmnExpression> getConclusion() {
        return conclusion;
    }
    public DmnExpression getConclusionAt(int index) {
        if (conclusion != null && conclusion.size() > index) {
            return conclusion.get(index);
        }
        return null;
    }
    public DmnExpression getAnnotationAt(int index) {
        if (annotation != null && annotation.size() > index) {
            return annotation.get(index);
        }
        return null;
    }

    public DmnDecisionTable getDecisionTable() {
        return decisionTable;
    }
    public List<DmnExpression> getAllEntries() {
        // Builds a new list with the conditions followed by the conclusions; 2 conditions and 1
        // conclusion give 3 entries, conditions first.
        return ListUtils.union( getCondition(), getConclusion() );
    }
    public String getId() {
        return this.id;
    }
    public String getGuid()
    {
       final String diagramId  = getDecisionTable().getDiagram().getId();
       final String decisionId = getDecisionTable().getDecision().getId();

       // Diagram "d1", decision "dec" and rule "r2" give "diagram-d1-decision-dec-rule-r2".
       return String.format( "diagram-%1s-decision-%2s-rule-%3s", diagramId, decisionId, getId() );
    }
    public int getRowIndex() {
        // DmnRule does not override equals, so this is an identity lookup that returns -1 when the
        // rule is not in its table.
        return getDecisionTable().getRules().indexOf(this);
    }
    public void addCondition(DmnExpression expr) {
        try {
            // The cell is appended before the clause lookup. With 2 input clauses, a third
            // condition looks up index 2, the lookup fails, and the exception is thrown with the
            // cell already in the list.
            this.condition.add(expr);
            int index = this.condition.size() - 1;
            DmnClause dmnClause = decisionTable.getInputClauses().get(index);
            expr.setClause(dmnClause);
        } catch (IndexOutOfBoundsException e) {
            throw new DmnDiagramBuildUpException(
                    "The count of condition expressions in a row exceeds the count of input clauses", e);
        }
    }
    public void addConclusion(DmnExpression expr) {
        try {
            // Same order as addCondition: the conclusion is appended first, then linked to the
            // output clause at its index.
            this.conclusion.add(expr);
            int index = this.conclusion.size() - 1;
            DmnClause dmnClause = decisionTable.getOutputClauses().get(index);
            expr.setClause(dmnClause);
        } catch (IndexOutOfBoundsException e) {
            throw new DmnDiagramBuildUpException(
                    "The count of conclusion expressions in a row exceeds the count of output clauses", e);
        }
    }

    public void setCondition(List<DmnExpression> condition) {
        // Stores the caller's list itself and links each cell to the input clause at its index.
        // Too many cells raise IndexOutOfBoundsException directly, after the list has already been
        // replaced.
        this.condition = condition;

        for (int index = 0; index < condition.size(); index++) {
            DmnClause dmnClause = decisionTable.getInputClauses().get(index);
            condition.get(index).setClause(dmnClause);
        }
    }
    public void setConclusion(List<DmnExpression> conclusion) {
        // Same as setCondition, but pairs each cell with the output clause at its index.
        this.conclusion = conclusion;

        for (int index = 0; index < conclusion.size(); index++) {
            DmnClause dmnClause = decisionTable.getOutputClauses().get(index);
            conclusion.get(index).setClause(dmnClause);
        }
    }
    public <T> T accept(DmnVisitor visitor) {
        return visitor.visit( this );
     }

}
