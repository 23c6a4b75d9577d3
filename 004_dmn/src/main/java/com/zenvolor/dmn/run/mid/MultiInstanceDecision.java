/*
 * Evaluates an inner decision once for each element of a value produced by an iteration
 * expression, then combines the results with a chosen aggregation. eval and partialEval each
 * create a MultiInstanceSession per element, bind the element under the iterator name, and
 * evaluate the inner top-level decision there. The collected results then go to
 * performAggregation.
 */
package com.zenvolor.dmn.run.mid;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnCollection;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.run.AbstractDecision;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Formulae;
import com.zenvolor.dmn.run.IdAndName;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.List;

public class MultiInstanceDecision extends AbstractDecision {

	/**
	 * Name under which each element, or the whole non-list value, is bound as input data in the
	 * inner session.
	 */
	private IdAndName iterator;
	/**
	 * Decision whose value in each inner session becomes one entry of the result list.
	 */
	private IdAndName innerTopLevelDecision;
	private Expression iterationExpr;
	/**
	 * Decisions that inner sessions evaluate themselves instead of delegating to the parent
	 * session.
	 */
	private List<IdAndName> allInnerDecisions;
	private Aggregation aggregation;

	public MultiInstanceDecision(IdAndName idAndName,
			Aggregation aggregation,
			Expression iterationExpr,
			IdAndName iterator,
			IdAndName innerTopLevelDecision,
			List<IdAndName> allInnerDecisions) {
		super(idAndName);
		this.aggregation = aggregation;
		this.iterationExpr = iterationExpr;
		this.iterator = iterator;
		this.innerTopLevelDecision = innerTopLevelDecision;
		this.allInnerDecisions = allInnerDecisions;
	}
	
	@Override
	public DmnObject eval(Session session) {
		List<DmnObject> resultValues = new ArrayList<>();
		// A null iteration value returns DmnNull before any inner session exists, so no
		// aggregation runs, not even COUNT.
		DmnObject iterableValue = iterationExpr.eval(session);
		if (iterableValue.isNull()) {			
			return new DmnNull();
		}
		// An empty list runs no iteration, so the aggregation receives an empty list and COUNT
		// yields 0.
		if (iterableValue instanceof DmnList) {
			for (DmnObject iterationInput : (DmnList) iterableValue) {
				//inner session per iteration
				MultiInstanceSession innerSession = new MultiInstanceSession(session, allInnerDecisions);
				// A new session per element keeps one element's binding from reaching the next
				// element's evaluation.
				innerSession.mapInput(iterator, iterationInput);
				//evaluate in inner session
				DmnObject iterationResult = innerSession.eval(innerTopLevelDecision);
				resultValues.add(iterationResult);
			}
		} else {
			//single inner session for a non-list value
			MultiInstanceSession innerSession = new MultiInstanceSession(session, allInnerDecisions);
			innerSession.mapInput(iterator, iterableValue);
			//evaluate in inner session
			DmnObject iterationResult = innerSession.eval(innerTopLevelDecision);
			resultValues.add(iterationResult);			
		}
		return performAggregation(resultValues);
	}

	@Override
	public DmnObject partialEval(Session session) {
		List<DmnObject> partialResults = new ArrayList<>();
		DmnObject iterableValue = iterationExpr.partialEval(session);
		if (iterableValue.isNull()) {			
			return new DmnNull();
		}
		// Unlike eval, this accepts any DmnCollection, not only DmnList.
		if (iterableValue instanceof DmnCollection) {
			for (DmnObject iterationInput : (Iterable<DmnObject>) (DmnCollection) iterableValue) {
				//inner session per iteration
				MultiInstanceSession innerSession = new MultiInstanceSession(session, allInnerDecisions);
				innerSession.mapInput(iterator, iterationInput);
				//evaluate in inner session
				DmnObject partialIterationResult = innerSession.partialEval(innerTopLevelDecision);
				partialResults.add(partialIterationResult);
			}
		} else {
			//single inner session for a non-collection value
			MultiInstanceSession innerSession = new MultiInstanceSession(session, allInnerDecisions);
			innerSession.mapInput(iterator, iterableValue);
			//evaluate in inner session
			DmnObject partialIterationResult = innerSession.partialEval(innerTopLevelDecision);
			partialResults.add(partialIterationResult);
		}
		
		return performAggregation(partialResults);
	}

	private DmnObject performAggregation(List<DmnObject> partialResults) {
		// Results are wrapped in iteration order, null results included.
		DmnList dmnList = new DmnList(partialResults);

		switch (aggregation) {
		case SUM:
		case MAX:
		case MIN:
			// Only SUM, MAX and MIN reach this check, because the other cases fall to the default
			// and break. A single null result turns the whole aggregate into DmnNull.
			if (dmnList.containsNull()) {					
				logInfo("Could not aggregate iteration results, because some elements not numeric.");
				return new DmnNull();
			}
		default:
			break;
		}
		
		switch (aggregation) {
		case SUM:
			return Formulae.invokeWithNullFallBack(() -> Formulae.sum(dmnList));
		case MAX:
			return Formulae.invokeWithNullFallBack(() -> Formulae.max(dmnList));
		case MIN:
			return Formulae.invokeWithNullFallBack(() -> Formulae.min(dmnList));
		case ARE_ALL_FALSE:
			return Formulae.invokeWithNullFallBack(() -> Formulae.allFalse(dmnList));
		case ARE_ALL_TRUE:
			return Formulae.invokeWithNullFallBack(() -> Formulae.allTrue(dmnList));
		case COUNT:
			// Counts every iteration result whether null or not, so three elements give 3.
			return new DmnNumber(dmnList.size());
		case IS_ANY_TRUE:
			return Formulae.invokeWithNullFallBack(() -> Formulae.anyTrue(dmnList));
		// COLLECT returns the result list itself, nulls included.
		case COLLECT:
		default:
			return dmnList;
		}		
	}

	public static enum Aggregation {
		COLLECT, SUM, MIN, MAX, COUNT, ARE_ALL_TRUE, ARE_ALL_FALSE, IS_ANY_TRUE
	}
}
