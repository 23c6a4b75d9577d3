package com.zenvolor.dmn.run;

import com.zenvolor.dmn.data.DmnObject;

import java.util.Collection;

/**
 * Evaluation context for a decision model: inputs are mapped first, then decisions are evaluated
 * by id and name, with or without caching.
 */
public interface Session {

    Engine getEngine();

    void mapInput(IdAndName idAndName, DmnObject value);

    DmnObject eval(IdAndName idAndName);

    DmnObject evalNoCache(IdAndName idAndName);

    /**
     * Partial evaluation may return indefinite values instead of failing on unbound inputs.
     */
    DmnObject partialEval(IdAndName idAndName);

    DmnObject partialEvalNoCache(IdAndName idAndName);

    DecisionTrace getTrace(IdAndName idAndName);

    /**
     * Returns all traces that have been collected in the scope of this session.
     * 
     * @return a collection containing all collected traces
     */
    Collection<DecisionTrace> getAllTraces();

}
