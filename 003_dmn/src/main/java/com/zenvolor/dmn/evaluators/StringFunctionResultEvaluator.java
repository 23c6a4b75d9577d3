package com.zenvolor.dmn.evaluators;

import com.google.common.collect.Sets;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.Set;

/**
 * Containment holds only for identical function names: the right literals must all be present on
 * the left, or for a negated name the left literals all on the right.
 */
public class StringFunctionResultEvaluator extends DmnFunctionResultEvaluator {
	
	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		if (left.isAny()) {
			return true;
		}
		if (left.getFunctionName().equals(right.getFunctionName())) {
			Set<?> cellParameters = left.getParameterLiteralsAsSet();
			Set<?> testParameters = right.getParameterLiteralsAsSet();
			FunctionName name = left.getFunctionName();
			boolean negated = name == FunctionName.NOT_EQUALS || name == FunctionName.NOT_CONTAINS;
			Sets.SetView<?> difference = negated ? Sets.difference(cellParameters, testParameters)
					: Sets.difference(testParameters, cellParameters);
			return difference.size() == 0;
		}
		return false;
	}

}
