/*
 * Scopes decision lookups to one iteration of a multi-instance decision. Input data bound in this
 * session is returned first. The listed inner decisions are then evaluated through the inherited
 * DefaultSession logic on the parent's engine, and every other name is handed to the parent
 * session. Full and partial evaluation follow the same order.
 */
package com.zenvolor.dmn.run.mid;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.run.DefaultSession;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.Session;

import java.util.List;

public class MultiInstanceSession extends DefaultSession {

	/**
	 * Receives each lookup that is neither bound here nor one of the inner decisions.
	 */
	private Session parentSession;
	private List<IdAndName> allInnerDecisions;

	public MultiInstanceSession(Session parentSession, List<IdAndName> allInnerDecisions) {
		super(parentSession.getEngine());
		this.parentSession = parentSession;
		this.allInnerDecisions = allInnerDecisions;
	}
	
	@Override
	public DmnObject evalNoCache(IdAndName idAndName) {
		if (hasInputData(idAndName)) {
			return findInputData(idAndName);
		}
		if (allInnerDecisions.contains(idAndName)) {
			return super.evalNoCache(idAndName);
		}
		return parentSession.evalNoCache(idAndName);
	}

	@Override
	public DmnObject partialEvalNoCache(IdAndName idAndName) {
		if (hasInputData(idAndName)) {
			return findInputData(idAndName);
		}
		if (allInnerDecisions.contains(idAndName)) {
			return super.partialEvalNoCache(idAndName);
		}
		return parentSession.partialEvalNoCache(idAndName);
	}
}
