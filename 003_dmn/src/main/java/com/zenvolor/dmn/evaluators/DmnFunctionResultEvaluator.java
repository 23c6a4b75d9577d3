/*
 * Decides whether the condition held by one Function (left) covers the condition held by another
 * (right). The static entry point picks a subclass from the runtime kind that both sides share:
 * boolean, enum item, number, string or temporal. It creates a new instance of that subclass and
 * delegates to its protected doesLeftResultContainRightResult hook.
 */
package com.zenvolor.dmn.evaluators;

import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.bool.BooleanFunction;
import com.zenvolor.dmn.functions.enumeration.EnumItemFunction;
import com.zenvolor.dmn.functions.number.NumberFunction;
import com.zenvolor.dmn.functions.temporal.TemporalFunction;
import com.zenvolor.dmn.functions.text.StringFunction;

public abstract class DmnFunctionResultEvaluator {
	
	/**
	 * A left side that is any matches everything, even when right is null. If either side is null,
	 * or the two sides are of different kinds, no branch matches and the result is false.
	 */
	public static boolean leftResultContainsRightResult(Function<?> left, Function<?> right) {
		// Left and/or right side of evaluation might be null
		if (left != null && left.isAny()) {
			return true;
		}
		DmnFunctionResultEvaluator evaluator = null;
		if (left instanceof BooleanFunction && right instanceof BooleanFunction) {
			evaluator = new BooleanFunctionResultEvaluator();
		} else if (left instanceof EnumItemFunction && right instanceof EnumItemFunction) {
			// Only the left side's item definition is checked; a hierarchical left enumeration
			// throws before any comparison is made.
			if (left.getClause().getItemDefinition().isHierarchy()) {
				// hierarchical enumerations are not supported here
				throw new IllegalStateException();
			}
			evaluator = new EnumItemFunctionResultEvaluator();
		} else if (left instanceof NumberFunction && right instanceof NumberFunction) {
			evaluator = new NumberFunctionResultEvaluator();
		} else if (left instanceof StringFunction && right instanceof StringFunction) {
			evaluator = new StringFunctionResultEvaluator();
		} else if (left instanceof TemporalFunction && right instanceof TemporalFunction) {
			evaluator = new TemporalFunctionResultEvaluator();
		}
		if (evaluator != null) {
			return evaluator.doesLeftResultContainRightResult(left, right);
		} else {
			return false;
		}
	}

	/**
	 * Checks if the left result contains the right result.
	 */
	protected abstract boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right);
	
}
