/*
 * Defines a decision node in a requirement graph: its requirements, the input data it reads
 * directly or through its whole subtree, its subdecisions, its kind flags, a top-level marker, its
 * diagram and two visitor entry points. The implementations shown answer most of these queries by
 * asking their diagram.
 */
package com.zenvolor.dmn.decision;

import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.List;
import java.util.Set;

public interface DmnDecision extends DmnRequirement {
	DmnRequirement findRequirement(DmnReferenceExpression dmnReferenceExpression);

	Set<DmnRequirement> getRequirements();

	List<DmnInputData> getDirectInputData();

	Set<DmnInputData> gatherRequiredInputData();
	
	/**
	 * The processed set carries the decisions already visited, so a cycle in the graph ends with
	 * an empty result instead of endless recursion.
	 */
	Set<DmnInputData> gatherRequiredInputData(Set<DmnDecision> processed);

	Set<DmnDecision> getDirectSubdecisions();

	Set<DmnDecision> gatherSubdecisionsOfSubtree();
	
	boolean isMultiInstanceDecision();

	boolean isLinkDecision();

	boolean isDefaultDecision();

	boolean isTopLevelDecision();

	void beTopLevelDecision();

	boolean hasDecisionLogic();

	DmnDiagram getDiagram();

	/**
	 * Double dispatch: the decision calls the visitor method for its own kind; the generic
	 * overload below also returns the visitor's result.
	 */
	void accept(DmnDecisionVisitor dmnDecisionVisitor);

	<T> T accept(DmnVisitor visitor);
}
