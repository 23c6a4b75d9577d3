/*
 * Lookup and gathering operations over the decisions a container holds, by id or name, top-level
 * only, or multi-instance only.
 */
package com.zenvolor.dmn.decision;

import java.util.Collection;
import java.util.List;

public interface DmnDecisionContainable {

	public Collection<DmnDecision> getAllDecisions();

	public Collection<DmnDecision> getChildDecisions();

	public DmnDecision getDecisionById(String id);

	public List<DmnDecision> gatherTopLevelDecisions();

	public List<DmnMultiInstanceDecision> gatherMultiInstanceDecisions();

	public DmnDecision findDecisionByName(String name);

}
