package com.zenvolor.dmn.evaluators;

import com.zenvolor.dmn.functions.Function;
import com.zenvolor.util.collections.CollectionUtil;

public class BooleanFunctionResultEvaluator extends DmnFunctionResultEvaluator {

	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		if (left.isAny()) {
			return true;
		}
		
		// Only the first literal of each set is read, so at most one boolean per side is assumed.
		// If either side has no literals, containment is denied.
		if (CollectionUtil.isNotEmpty(left.getParameterLiteralsAsSet()) && CollectionUtil.isNotEmpty(right.getParameterLiteralsAsSet())) {
			Object leftValueObject = left.getParameterLiteralsAsSet().iterator().next();
			Object rightValueObject = right.getParameterLiteralsAsSet().iterator().next();
			//we are able to work with primitive types for the sake of simplicity, since we know there is only one value.
			boolean leftValue = (Boolean) leftValueObject;
			boolean rightValue = (Boolean) rightValueObject;
			
			// Same function name means the values must match. Differing names (one negated)
			// contain each other only when the values differ.
			if (left.getFunctionName().equals(right.getFunctionName())) {
				return leftValue == rightValue;
			} else {
				return leftValue != rightValue;
			}
		} else {
			return false;
		}
	}

}
