/*
 * Compares two enumeration-item conditions by the sets of literals they name. The result depends
 * on whether each side is a positive test (EQUALS, ELEMENT_OF) or a negated one.
 */
package com.zenvolor.dmn.evaluators;

import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.Set;

public class EnumItemFunctionResultEvaluator extends DmnFunctionResultEvaluator {
	
	@Override
	protected boolean doesLeftResultContainRightResult(Function<?> left, Function<?> right) {
		if (left.isAny()) {
			return true;
		}
		
		Set<?> leftValues = left.getParameterLiteralsAsSet();
		Set<?> rightValues = right.getParameterLiteralsAsSet();
		FunctionName rightFunctionName = right.getFunctionName();
		// When right is positive, a positive left covers it if left's values include all of
		// right's; for example, left ELEMENT_OF {A,B} and right EQUALS {A} gives true. A negated
		// left inverts that answer.
		if (rightFunctionName.equals(FunctionName.ELEMENT_OF) || rightFunctionName.equals(FunctionName.EQUALS)) {
			switch (left.getFunctionName()) {
			case EQUALS:
				return isSuperSet(leftValues, rightValues);
			case NOT_EQUALS:
				return !isSuperSet(leftValues, rightValues);
			case ELEMENT_OF:
				return isSuperSet(leftValues, rightValues);
			case NOT_ELEMENT_OF:
				return !isSuperSet(leftValues, rightValues);
			}
		} else {
			// When right is not positive, the set test flips direction. For example, left
			// NOT_ELEMENT_OF {A} and right NOT_ELEMENT_OF {A,B} gives true, because right's values
			// include A.
			switch (left.getFunctionName()) {
			case EQUALS:
			case ELEMENT_OF:
				return !isSuperSet(rightValues, leftValues);
			case NOT_EQUALS:
			case NOT_ELEMENT_OF:
				return isSuperSet(rightValues, leftValues);
			}
		}
		// Reached only when left's function name matches none of the four cases.
		return false;
	}
	
	protected boolean isSuperSet(Set<?> superSet, Set<?> subSet) {
		return superSet.containsAll(subSet);
	}
}
