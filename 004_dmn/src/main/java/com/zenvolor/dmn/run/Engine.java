/*
 * Registry of decisions keyed by identity; adding a decision with an existing identity replaces
 * the earlier one, and each created session evaluates against this registry.
 */
package com.zenvolor.dmn.run;

import java.util.HashMap;

public class Engine {

	private HashMap<IdAndName, Decision> decisions;
	
	public Engine() {
		this.decisions = new HashMap<IdAndName, Decision>();
	}
	
	public void addDecision(Decision aDecision) {
		decisions.put(aDecision.getIdAndName(), aDecision);
	}
	
	public Decision findDecision(IdAndName idAndName) {
		return this.decisions.get(idAndName);
	}
	
	public boolean hasDecision(IdAndName idAndName) {
		return this.decisions.containsKey(idAndName);
	}
	
	public Session createSession() {
		return new DefaultSession(this);
	}
}
