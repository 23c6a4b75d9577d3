/*
 * Models a decision that carries its own logic: a decision table, a literal expression, or an
 * empty placeholder. Construction ties the logic back to the decision through setDecision, so both
 * sides point at each other. Graph questions such as subdecisions, requirements and input data go
 * to the owning diagram. Type questions go to the logic: the output item definition is inferred
 * from the table or the expression, and path resolution runs on that inferred definition.
 */
package com.zenvolor.dmn.decision;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnDiagramBuildUpException;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.decision.logic.DmnDecisionLogic;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.decision.logic.DmnEmptyDecision;
import com.zenvolor.dmn.decision.logic.DmnLiteralExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnUndefinedItemDefinition;
import com.zenvolor.dmn.naming.UniquelyNamable;
import com.zenvolor.dmn.xml.DmnVisitor;
import com.zenvolor.util.formatting.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DmnDefaultDecision extends AbstractDmnDecision implements UniquelyNamable, DmnDecision {

	private String id;

	/**
	 * The managed side of a Jackson reference pair: the logic is serialized in place, and its back
	 * reference to this decision is restored on read.
	 */
	@JsonManagedReference
	private DmnDecisionLogic decisionLogic;

	/**
	 * The back side of a Jackson pair, so the diagram is not written out and no cycle arises
	 * during serialization.
	 */
	@JsonBackReference
	private DmnDiagram diagram;

	@JsonIgnore
	private Set<DmnDefaultDecision> allLevelSubdecisions = new HashSet<DmnDefaultDecision>();

	private boolean isTopLevelDecision = false;

	private boolean isBusinessKnowledgeModel;

	protected DmnDefaultDecision() {
	}

	/**
	 * A null or empty JSON string yields an empty decision logic instead of a parse.
	 */
	public static DmnDefaultDecision withDecisionLogicJsonString(DmnDiagram dmnDiagram, String id, String name,
			String decisionLogicJsonString) {
		DmnDefaultDecision result = new DmnDefaultDecision(dmnDiagram, id, name);
		result.setDecisionLogic(dmnDiagram, decisionLogicJsonString);
		return result;
	}

	public DmnDefaultDecision(DmnDiagram dmnDiagram, String id, String name, DmnDecisionTable table) {
		this(dmnDiagram, id, name);
		this.decisionLogic = table;
		table.setDecision(this);
	}

	public DmnDefaultDecision(DmnDiagram dmnDiagram, String id, String name) {
		this(dmnDiagram, name);
		this.id = id;
	}

	/**
	 * Every public constructor ends here, so name and diagram are always set first and the id
	 * after.
	 */
	private DmnDefaultDecision(DmnDiagram dmnDiagram, String name) {
		super(name);
		this.diagram = dmnDiagram;
	}

	public DmnDefaultDecision(DmnDiagram dmnDiagram, String id, String name, DmnLiteralExpression literalExpression) {
		this(dmnDiagram, id, name);
		this.decisionLogic = literalExpression;
		literalExpression.setDecision(this);
	}

	/**
	 * Whichever branch runs, the new logic is pointed back at this decision.
	 */
	private void setDecisionLogic(DmnDiagram dmnDiagram, String decisionJsonAsString) {
		if (StringUtil.isNullOrEmpty(decisionJsonAsString)) {
			decisionLogic = new DmnEmptyDecision();
		} else {
			decisionLogic = DmnDecisionLogic.fromString(decisionJsonAsString, dmnDiagram);
		}
		decisionLogic.setDecision(this);
	}

	public void setDecisionLogic(DmnDecisionLogic logic) {
		this.decisionLogic = logic;
		logic.setDecision(this);
	}

	public Set<DmnDefaultDecision> getSubdecisions() {
		return diagram.getSubdecisions(this);
	}

	/**
	 * Breadth-first walk over diagram.getSubdecisions that collects every decision below this one.
	 * Processed decisions are stripped from the queue after each expansion, so cycles end.
	 * Example: with A to B, B to C and C to B, the queue goes [B], then [C], then B is removed
	 * again and the loop stops with {B, C}. The result also replaces the cached field.
	 */
	public Set<DmnDefaultDecision> getAllLevelSubdecisions() {
		Set<DmnDefaultDecision> result = new HashSet<DmnDefaultDecision>();
		List<DmnDefaultDecision> decisionsToProcess = new ArrayList<DmnDefaultDecision>();
		Set<DmnDefaultDecision> alreadyProcessed = new HashSet<DmnDefaultDecision>();

		result.addAll(getSubdecisions());
		decisionsToProcess.addAll(result);

		while (!decisionsToProcess.isEmpty()) {
			DmnDefaultDecision next = decisionsToProcess.remove(0);
			alreadyProcessed.add(next);

			Set<DmnDefaultDecision> subdecisions = next.getSubdecisions();
			decisionsToProcess.addAll(subdecisions);
			decisionsToProcess.removeAll(alreadyProcessed);
			result.addAll(subdecisions);
		}

		this.allLevelSubdecisions = result;
		return result;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public void resolveColumnBasedDependencies() {
		// Only a decision table has column-based dependencies, so a literal or empty logic is left
		// alone.
		if (hasDecisionTable() && decisionLogic != null) {
			decisionLogic.resolveColumnBasedDependencies();
		}
	}

	public DmnDecisionTable getDecisionTable() {
		if (!hasDecisionTable()) {
			return null;
		}
		return (DmnDecisionTable) decisionLogic;
	}

	public DmnLiteralExpression getLiteralExpression() {
		if (hasLiteralExpression()) {
			return (DmnLiteralExpression) decisionLogic;
		}
		return null;
	}

	public boolean hasDecisionTable() {
		return decisionLogic != null && decisionLogic.isDecisionTable();
	}

	public boolean hasLiteralExpression() {
		return decisionLogic != null && decisionLogic.isLiteralExpression();
	}

	public boolean isEmptyDecision() {
		return decisionLogic == null || decisionLogic.isEmptyDecision();
	}

	/**
	 * First matches clauseId against every clause of the table. If none matches, a null or empty
	 * clauseId still succeeds when the table has exactly one output clause, whose item definition
	 * is returned. Otherwise, and when there is no decision table at all, a
	 * DmnDiagramBuildUpException is thrown.
	 */
	public DmnItemDefinition getItemDefinition(String clauseId) {
		if (getDecisionTable() == null) {
			throw new DmnDiagramBuildUpException(
					"Cannot retrieve item definition of an output clause, if decision has no decision table.");
		}
		for (DmnClause clause : getDecisionTable().getAllClauses()) {
			if (clause.getId().equals(clauseId)) {
				return clause.getItemDefinition();
			}
		}
		if ((clauseId == null || clauseId.isEmpty()) && (getDecisionTable().getOutputClauses().size() == 1)) {
			return ((DmnOutputClause) getDecisionTable().getOutputClauses().get(0)).getItemDefinition();
		}
		throw new DmnDiagramBuildUpException(
				"Cannot find item definition of clause with id " + clauseId + " in decision table: " + getName());
	}

	public DmnDecisionLogic getDecisionLogic() {
		return decisionLogic;
	}

	@Override
	public DmnDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(DmnDiagram diagram) {
		this.diagram = diagram;
	}

	public boolean isBusinessKnowledgeModel() {
		return isBusinessKnowledgeModel;
	}

	public void setBusinessKnowledgeModel(boolean isBusinessKnowledgeModel) {
		this.isBusinessKnowledgeModel = isBusinessKnowledgeModel;
	}

	public Set<DmnItemDefinition> getIncomingItemDefinitions() {
		return getDiagram().getIncomingItemDefinitions(getId());
	}

	/**
	 * A decision with no subdecisions in its diagram counts as a leaf.
	 */
	public boolean isLeaf() {
		return getSubdecisions().size() == 0;
	}

	@Override
	public Set<DmnRequirement> getRequirements() {
		return getDiagram().getRequirements(this);
	}

	public Set<DmnInputData> gatherRequiredInputData() {
		return getDiagram().gatherRequiredInputData(this);
	}

	@Override
	public Set<DmnInputData> gatherRequiredInputData(Set<DmnDecision> processed) {
		// Marking this decision before delegating is what stops a cycle: a second visit returns an
		// empty set.
		if (processed.contains(this)) {
			return new HashSet<>();
		}
		processed.add(this);
		return getDiagram().gatherRequiredInputData(this, processed);
	}

	@Override
	public Set<DmnDecision> gatherSubdecisionsOfSubtree() {
		return diagram.gatherSubdecisionsOfSubtree(this);
	}

	@Override
	public List<String> resolvePathAndGetNames(List<String> pathElements) {
		return getRequirementItemDefinition().resolvePathAndGetNames(pathElements);
	}

	@Override
	public List<DmnItemDefinition> resolvePathAndGetItemDefinitions(List<String> pathElements) {
		return getRequirementItemDefinition().resolvePathAndGetItemDefinitions(pathElements);
	}

	@Override
	public DmnItemDefinition getRequirementItemDefinition() {
		// A table takes precedence over a literal expression; with neither, an undefined item
		// definition is returned, never null.
		if (this.hasDecisionTable()) {
			return getDecisionTable().inferItemDefinition();
		} else if (this.hasLiteralExpression()) {
			return getLiteralExpression().inferItemDefinition();
		}
		return new DmnUndefinedItemDefinition();
	}

	@Override
	public DmnRequirement findRequirement(DmnReferenceExpression dmnReferenceExpression) {
		// Linear search by shape id over the diagram's requirements for this decision; null when
		// none matches.
		for (DmnRequirement r : getRequirements()) {
			if (dmnReferenceExpression.getShapeId().equals(r.getId())) {
				return r;
			}
		}
		return null;
	}

	@Override
	public List<DmnInputData> getDirectInputData() {
		return getDiagram().getDirectInputData(this);
	}

	@Override
	public boolean isDefaultDecision() {
		return true;
	}

	@Override
	public boolean isTopLevelDecision() {
		return isTopLevelDecision;
	}

	@Override
	public void beTopLevelDecision() {
		isTopLevelDecision = true;
	}

	@Override
	public boolean hasDecisionLogic() {
		// Unlike isEmptyDecision, this treats both a missing logic and an empty one as having no
		// logic.
		return getDecisionLogic() != null && !getDecisionLogic().isEmptyDecision();
	}

	@Override
	public Set<DmnDecision> getDirectSubdecisions() {
		return getDiagram().getDirectSubdecisions(this);
	}

	@Override
	public void accept(DmnDecisionVisitor visitor) {
		visitor.visitDmnDefaultDecision(this);
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return "DmnDefaultDecision [name=" + getName() + ", id=" + id + ", isTopLevelDecision=" + isTopLevelDecision
				+ "]";
	}

}
