/*
 * Supplies the behaviour shared by decisions: a global id built from the diagram id and the
 * decision id, a unique variable name that falls back to the plain name, and default answers of
 * false for the three kind flags, which subclasses override. Equality and hashing both rest on
 * getId, so two decision objects with the same id count as equal.
 */
package com.zenvolor.dmn.decision;

import com.zenvolor.dmn.AbstractDmnRequirement;
import com.zenvolor.dmn.naming.UniquelyNamable;
import com.zenvolor.util.ObjectUtils;

public abstract class AbstractDmnDecision extends AbstractDmnRequirement implements DmnDecision, UniquelyNamable {

	private String uniqueVariableName;

	protected AbstractDmnDecision() {
	}

	protected AbstractDmnDecision(String name) {
		super(name);
	}

	@Override
	public String getGuid() {
		String diagramId = getDiagram().getId();
		// Example: diagram id "d1" and decision id "x" give "diagram-d1-decision-x"; getDiagram
		// must not return null here.
		return String.format("diagram-%1s-decision-%2s", diagramId, getId());
	}
	
	@Override
	public String getDiagramId() {
		return getDiagram().getId();
	}
	
	@Override
	public boolean isMultiInstanceDecision() {
		return false;
	}
	
	@Override
	public boolean isLinkDecision() {
		return false;
	}
	
	@Override
	public boolean isDefaultDecision() {
		return false;
	}

	@Override
	public String getUniqueVariableName() {
		// Until a unique name has been set, the ordinary name is returned, so callers always get
		// some name.
		return uniqueVariableName != null ? uniqueVariableName : getName();
	}

	@Override
	public void setUniqueVariableName(String name) {
		this.uniqueVariableName = name;
	}

	@Override
	public boolean equals(Object obj) {
		// Accepts obj only when its class is this object's class or a subclass of it, then
		// compares the two ids.
		if (obj != null && this.getClass().isAssignableFrom(obj.getClass())) {
			return ObjectUtils.equalsAndNotNull(this.getId(), ((AbstractDmnDecision)obj).getId());
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		if (this.getId() == null) {
			// Without an id there is nothing to hash by value, so the identity hash from Object is
			// used.
			return super.hashCode();
		}
		return this.getId().hashCode();
	}

}
