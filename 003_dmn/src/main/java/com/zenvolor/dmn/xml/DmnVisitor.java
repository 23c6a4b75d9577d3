/*
 * Declares a visitor over the DMN model, with one visit overload for each listed element type,
 * from the decision requirements graph down to rules, expressions and item definitions.
 */
package com.zenvolor.dmn.xml;

import com.zenvolor.dmn.DmnAggregation;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnHitPolicy;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRule;
import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnMultiInstanceDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

/**
 * Each method picks its own T, inferred at each call site rather than fixed by the implementing
 * class. Java chooses the overload by the argument's compile-time type, so an element held in a
 * supertype variable reaches the supertype's overload.
 */
public interface DmnVisitor {
    <T> T visit(DmnDecisionRequirementsGraph decisionRequirementsGraph);

    <T> T visit(DmnInputData inputData);

    <T> T visit(DmnDecision decision);

    <T> T visit(DmnDecisionTable decisionTable);

    <T> T visit(DmnHitPolicy dmnHitPolicy);

    <T> T visit(DmnAggregation dmnAggregation);

    <T> T visit(DmnInputClause dmnInputClause);

    <T> T visit(DmnOutputClause dmnOutputClause);

    <T> T visit(DmnRule dmnRule);

    <T> T visit(DmnAnnotationExpression dmnAnnotationExpression);

    <T> T visit(DmnExpression dmnExpression);

    <T> T visit(DmnItemDefinition dmnItemDefinition);

    <T> T visit(DmnMultiInstanceDecision dmnMultiInstanceDecision);

}
