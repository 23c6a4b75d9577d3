/*
 * Holds one run's input values and evaluates decisions on demand through the engine, memoising
 * results per element. Full and partial evaluation follow the same path: look up input data first,
 * otherwise fetch the decision, register a fresh trace before evaluating so nested lookups can
 * reach it, then record the value and progress on that trace. Decisions call back into the session
 * for their own dependencies, so results, fired decisions and traces accumulate across calls.
 * Inputs must be mapped before evaluation, because later mapInput calls do not clear cached
 * results.
 */
package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultSession implements Session {

    protected Engine engine;
    private HashMap<IdAndName, DmnObject> inputData = new HashMap<IdAndName, DmnObject>();
    protected Set<IdAndName> firedDecisions = new HashSet<IdAndName>();
    
    public DefaultSession(Engine engine) {
        this.engine = engine;
    }

    @Override
    public Engine getEngine() {
        return this.engine;
    }

    @Override
    public void mapInput(IdAndName idAndName, DmnObject value) {
        this.inputData.put(idAndName, value);
    }

    protected Map<IdAndName, DmnObject> evalCache = new HashMap<IdAndName, DmnObject>();
    
    @Override
    public DmnObject eval(IdAndName idAndName) {
        // containsKey rather than a null check, so a cached null result is still returned without
        // re-evaluating.
        if (evalCache.containsKey(idAndName)) {
            return evalCache.get(idAndName);
        } else {
            DmnObject result = evalNoCache(idAndName);
            evalCache.put(idAndName, result);

            return result;
        }
    }
    
    @Override
    public DmnObject evalNoCache(IdAndName idAndName) {
        
        if (this.hasInputData(idAndName)) {
        	// compute input result
            DmnObject result = findInputData(idAndName);
            // An input whose value reports isAny is returned as a DmnNull carrying this element's
            // identity; partial evaluation keeps such a value as is.
            return result.isAny() ? new DmnNull(idAndName) : result;
        } else if (engine.hasDecision(idAndName)) {
        	// evaluate decision
            firedDecisions.add(idAndName);

            Decision decision = engine.findDecision(idAndName);
            
            DecisionTrace trace = decision.createNewTrace();
            // Recording before eval lets the decision or nested calls find this trace via getTrace
            // while it runs.
            this.recordTrace(trace);
            
            DmnObject result = decision.eval(this);
            this.getTrace(idAndName).recordValue(result);
            
            // Full evaluation always marks full progress, overriding anything the decision
            // recorded.
            trace.recordFullProgress();
            
            return result;
        } else {
            // Neither an input nor a known decision: the id was never mapped or registered.
            throw new IllegalStateException();
        }
    }

    protected Map<IdAndName, DmnObject> partialEvalCache = new HashMap<IdAndName, DmnObject>();

	@Override
	public DmnObject partialEval(IdAndName idAndName) {
		if (partialEvalCache.containsKey(idAndName)) {
			return partialEvalCache.get(idAndName);
		} else {
			DmnObject result = partialEvalNoCache(idAndName);
			partialEvalCache.put(idAndName, result);

			return result;
		}
	}
	
	@Override
	public DmnObject partialEvalNoCache(IdAndName idAndName) {
		
		DmnObject result;
		
		if (this.hasInputData(idAndName)) {
            // compute input result
            result = findInputData(idAndName);
        } else if (engine.hasDecision(idAndName)) {
        	// evaluate decision
            firedDecisions.add(idAndName);

            Decision decision = engine.findDecision(idAndName);
            
            try {
                    DecisionTrace trace = decision.createNewTrace();
                    this.recordTrace(trace);
                    
                    result = decision.partialEval(this);
                    trace.recordValue(result);
                    
                    // A progress value the decision set itself is kept; otherwise an indefinite
                    // result yields SOME and a definite one FULL.
                    if (!trace.isProgressDefined()) {
                        if (result.isIndefinite()) {
                            trace.recordSomeProgress();
                        } else {
                            trace.recordFullProgress();
                        }
                    }
                
            } catch (UndefinedFunctionParamterException e) {
                // Wraps the parameter error with the decision's name, so the caller sees which
                // decision failed.
                throw new EvaluationException(
                    "Evaluating decision '" + idAndName.getName() + "' failed. " + e.getMessage()
                );
            }
        } else {
            throw new IllegalStateException();
        }
		
		return result;
	}
	
	protected boolean hasInputData(IdAndName idAndName) {
        return this.inputData.containsKey(idAndName);
    }
    
    protected DmnObject findInputData(IdAndName idAndName) {
        return this.inputData.get(idAndName);
    }
    
    public List<IdAndName> allFiredDecisions() {
        return new ArrayList<IdAndName>(firedDecisions);
    }
    
    // decision traces
    
    private Map<IdAndName, DecisionTrace> traces = new HashMap<IdAndName, DecisionTrace>();
    
    private void recordTrace (DecisionTrace trace) {
        this.traces.put(trace.getIdAndName(), trace);
    }
    
    @Override
    public DecisionTrace getTrace (IdAndName idAndName) {
        return this.traces.get(idAndName);
    }
    
    @Override
    public Collection<DecisionTrace> getAllTraces () {
        // Returns the live map view, so it reflects traces recorded by any later evaluation.
        return this.traces.values();
    }
}
