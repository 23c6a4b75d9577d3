/*
 * Collects the outcome of a decision table check: missing-rule and multiple-hit results are
 * appended in call order to two lists, and the getters hand out those same lists, so changes made
 * by callers show here.
 */
package com.zenvolor.dmn.results;

import java.util.LinkedList;
import java.util.List;

public class DmnDecisionTableCheckResult {

	private List<MissingRulesResult> missingRules;
	private List<DmnMultipleHitsResult> multipleHits;

	public DmnDecisionTableCheckResult() {
		missingRules = new LinkedList<>();
		multipleHits = new LinkedList<>();
	}

	public void addMissingRule(MissingRulesResult mrr) {
		missingRules.add(mrr);
	}

	public void addMultipleHit(DmnMultipleHitsResult mhr) {
		multipleHits.add(mhr);
	}

	public List<DmnMultipleHitsResult> getMultipleHits() {
		return multipleHits;
	}

	public List<MissingRulesResult> getMissingRules() {
		return missingRules;
	}

}
