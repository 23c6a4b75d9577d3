/*
 * Compares two string conditions by their literal sets. Only functions with the same name can
 * match.
 */
package com.zenvolor.dmn.evaluators;

import com.google.common.collect.Sets;
import com.zenvolor.dmn.functions.Function;

import java.util.Set;

public class StringFunctionResultEvaluator extends DmnFunctionResultEvaluator {
	
	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		if (left.isAny()) {
			return true;
		}
		if (left.getFunctionName().equals(right.getFunctionName())) {
			Set<?> cellParameters = left.getParameterLiteralsAsSet();
			Set<?> testParameters = right.getParameterLiteralsAsSet();
			// An empty difference means that every left literal also appears in right. For
			// example, left {a} and right {a,b} gives true, while left {a,c} gives false.
			Sets.SetView<?> difference = Sets.difference(cellParameters, testParameters);
			return difference.size() == 0;
		}
		return false;
	}

}
