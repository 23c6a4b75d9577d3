/*
 * Visitor with one callback per logic subclass; each subclass's accept calls its own callback.
 */
package com.zenvolor.dmn.decision.logic;

public interface DmnDecisionLogicVisitor {

	void visitDmnDecisionTable(DmnDecisionTable dmnDecisionTable);

	void visitDmnEmptyDecision(DmnEmptyDecision dmnEmptyDecision);

	void visitDmnLiteralExpression(DmnLiteralExpression decisionContext);
}
