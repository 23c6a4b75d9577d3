package com.zenvolor.dmn.functions.equality;

import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

/**
 * This tester compares two functions with a parameter Set.
 * Note that the parameter set has no particular order anyway.
 *
 */
public class FunctionEqualityBySetTester implements FunctionEqualityTester<DmnEnumItem> {

	/**
	 * Compares two functions and test if they are exactly equal,
	 * meaning if they were the same clauses.
	 * Function parameters are compared by a Set meaning the order
	 * of parameters is not important: function(a, b) would be
	 * considered equal to another function(b, a).
	 */
	@Override
	public boolean areEqual(Function<DmnEnumItem> function1, Function<DmnEnumItem> function2) {
		// if both functions are null, they should be considered the same!
		if (function1 == null && function2 == null) {
			return true;
		}
		// if they are equal, return true
		if (function1 == function2) {
			return true;
		}
		// if only one is null, then they are different for sure
		if (function1 == null ^ function2 == null) {
			// Guards the dereferences below; both-null and identical references already returned
			// true.
			return false;
		}
		// if they are different names they are not equal
		if (!function1.getFunctionName().equals(function2.getFunctionName())) {
			return false;
		}
		
		// Set equality ignores order and duplicates, so function(a, b, a) equals function(b, a).
		if (!function1.getParameterLiteralsAsSet().equals(function2.getParameterLiteralsAsSet())){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode(Function<DmnEnumItem> function) {
		// Uses the same set as areEqual, so parameter order cannot change the hash; a zero set or
		// name hash collapses the product to zero.
		return function.getFunctionName().hashCode() * function.getParameterLiteralsAsSet().hashCode();
	}
	
	

}
