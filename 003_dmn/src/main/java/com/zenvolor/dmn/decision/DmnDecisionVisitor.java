/*
 * One callback per decision kind; DmnDefaultDecision and DmnLinkDecision call their matching
 * method from accept.
 */
package com.zenvolor.dmn.decision;

public interface DmnDecisionVisitor {

	public void visitDmnLinkedDecision(DmnLinkDecision linkedDecision);

	public void visitDmnDefaultDecision(DmnDefaultDecision defaultDecision);

	public void visitDmnMultiInstanceDecision(DmnMultiInstanceDecision multiInstanceDecision);

}
