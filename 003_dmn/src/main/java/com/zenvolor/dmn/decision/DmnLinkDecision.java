/*
 * Models a decision that stands in for a decision from another model. The target is not stored
 * here: the factory registers the link with the diagram's graph, and each later query looks the
 * target up again through that graph. Input data, the subtree, the item definition and
 * hasDecisionLogic all pass through to the target when one is found, and fall back to empty sets,
 * an undefined item definition or false when none is found.
 */
package com.zenvolor.dmn.decision;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Sets;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnInputData;
import com.zenvolor.dmn.DmnRequirement;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.itemdefinitions.DmnUndefinedItemDefinition;
import com.zenvolor.dmn.xml.DmnVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DmnLinkDecision extends AbstractDmnDecision implements DmnDecision {

	private String id;

	@JsonBackReference
	private DmnDiagram diagram;

	@JsonIgnore
	private Set<DmnLinkDecision> allLevelSubdecisions = new HashSet<DmnLinkDecision>();

	private boolean isTopLevelDecision = false;

	protected DmnLinkDecision() {
	}

	/**
	 * When the diagram has no graph yet, the link is not registered, and getLinkedDecision will
	 * then find no target.
	 */
	public static DmnLinkDecision withDecisionLink(DmnDiagram dmnDiagram, String id, String name, String linkedModelId,
			String linkedShapeId) {
		DmnLinkDecision result = new DmnLinkDecision(dmnDiagram, id, name);

		if (dmnDiagram.getGraph() != null) {
			dmnDiagram.getGraph().addLink(result, linkedModelId, linkedShapeId);
		}

		return result;
	}

	public DmnLinkDecision(DmnDiagram dmnDiagram, String id, String name) {
		this(dmnDiagram, name);
		this.id = id;
	}

	private DmnLinkDecision(DmnDiagram dmnDiagram, String name) {
		super(name);
		this.diagram = dmnDiagram;
	}

	@Override
	public String getId() {
		return this.id;
	}

	public DmnDecision getLinkedDecision() {
		// The target is looked up afresh on every call, so it follows any change to the graph;
		// null without a diagram or a graph.
		if (this.diagram != null && this.diagram.getGraph() != null) {
			return diagram.getGraph().getLinkedDecision(this);
		} else {
			return null;
		}
	}

	public boolean isConnectedToLinkedDecision() {
		return getLinkedDecision() != null;
	}

	@Override
	public DmnDiagram getDiagram() {
		return diagram;
	}

	public void setDiagram(DmnDiagram diagram) {
		this.diagram = diagram;
	}

	@Override
	public Set<DmnRequirement> getRequirements() {
		return getDiagram().getRequirements(this);
	}

	@Override
	public Set<DmnInputData> gatherRequiredInputData() {
		return getDiagram().gatherRequiredInputData(this);
	}

	@Override
	public Set<DmnInputData> gatherRequiredInputData(Set<DmnDecision> processed) {
		if (processed.contains(this)) {
			return new HashSet<>();
		}
		processed.add(this);
		// The target runs a fresh gathering with its own processed set, and only this link
		// decision is marked in the caller's set.
		if (isConnectedToLinkedDecision()) {
			return getLinkedDecision().gatherRequiredInputData();
		}
		return Sets.newHashSet();
	}

	@Override
	public Set<DmnDecision> gatherSubdecisionsOfSubtree() {
		if (isConnectedToLinkedDecision()) {
			return getLinkedDecision().gatherSubdecisionsOfSubtree();
		}
		return Sets.newHashSet();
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
		// With a target, its item definition is returned as this decision's own; otherwise an
		// undefined one, never null.
		if (this.isConnectedToLinkedDecision()) {
			return getLinkedDecision().getRequirementItemDefinition();
		} else {
			return new DmnUndefinedItemDefinition();
		}
	}

	@Override
	public DmnRequirement findRequirement(DmnReferenceExpression dmnReferenceExpression) {
		for (DmnRequirement r : getRequirements()) {
			if (dmnReferenceExpression.getShapeId().equals(r.getId())) {
				return r;
			}
		}
		return null;
	}

	@Override
	public boolean isLinkDecision() {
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
		// False both when there is no target and when the target has no logic.
		return this.isConnectedToLinkedDecision() && this.getLinkedDecision().hasDecisionLogic();
	}

	@Override
	public Set<DmnDecision> getDirectSubdecisions() {
		return getDiagram().getDirectSubdecisions(this);
	}

	@Override
	public void accept(DmnDecisionVisitor visitor) {
		visitor.visitDmnLinkedDecision(this);
	}

	@Override
	public List<DmnInputData> getDirectInputData() {
		// as this is a link decision this can't have any input data
		return null;
	}

	@Override
	public String toString() {
		return "DmnLinkedDecision [name=" + getName() + ", id=" + id + ", isTopLevelDecision=" + isTopLevelDecision
				+ "]";
	}

	@Override
	public <T> T accept(DmnVisitor visitor) {
		return visitor.visit(this);
	}

}
