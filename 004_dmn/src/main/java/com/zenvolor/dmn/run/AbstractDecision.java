/*
 * Base for decisions that holds the decision's identity, builds a plain DecisionTrace keyed by it,
 * and lets subclasses log constraint violations at info level, leaving eval and partialEval to the
 * subclasses.
 */
package com.zenvolor.dmn.run;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDecision implements Decision {

	private static final Logger logger = LoggerFactory.getLogger(AbstractDecision.class);
	
	private final IdAndName idAndName;
	
	public AbstractDecision (IdAndName idAndName) {
		this.idAndName = idAndName;
	}

	@Override
    public IdAndName getIdAndName() {
        return idAndName;
    }
	
	@Override
    public DecisionTrace createNewTrace() {
        return new DecisionTrace(getIdAndName());
    }
	
	protected void logInfo (String msg) {
        // The guard skips building the formatted message when info logging is off.
        if (AbstractDecision.logger.isInfoEnabled()) {
            final String className = this.getClass().getSimpleName();
            AbstractDecision.logger.info(String.format("Evaluation constraints violated in %1s: %2s. %3s", className, this.idAndName.getName(), msg));
        }
    }
	
}
