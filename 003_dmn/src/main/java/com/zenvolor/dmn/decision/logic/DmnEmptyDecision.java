/*
 * Decision logic with no content; it reports itself as empty.
 */
package com.zenvolor.dmn.decision.logic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

@JsonTypeName("emptyDecision")
public class DmnEmptyDecision extends DmnDecisionLogic {
	
	@Override
	public boolean isEmptyDecision() {
		return true;
	}

	@SuppressWarnings("unused")
	@JsonProperty("type")
	private String getType() {
		return "emptyDecision";
	}
	
	@Override
	public void accept(DmnDecisionLogicVisitor visitor) {
		visitor.visitDmnEmptyDecision(this);
	}

}
