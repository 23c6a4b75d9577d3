package com.zenvolor.dmn.functions.equality;

import com.zenvolor.dmn.functions.Function;

/**
 * This tester compares two functions with a parameter list.
 * Note that the parameter list is kept in order, so any changes in
 * the order of the parameters or items in the list may cause
 * this tester to treat functions as different while in others
 * they would be considered equal (e.g. if they were in a Set)
 * E.g this method will judge all of the following functions differently:
 * - equals(Monday, Tuesday)
 * - equals(Tuesday, Monday)
 * - not equals(Monday)
 * @see FunctionEqualityBySetTester where the order of parameters
 * were not important
 * @param <T>
 */
public class FunctionEqualityByListTester<T> implements FunctionEqualityTester<T> {

	/**
	 * Compares two functions and test if they are exactly equal,
	 * meaning if they were the same clauses.
	 * This tester uses the parameter list. Make sure the required parameters
	 * are in the same parameter order for two functions to be equal.
	 */
	@Override
	public boolean areEqual(Function<T> function1, Function<T> function2) {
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
			// By this point at most one side can be null; the checks above already returned for
			// both-null and identical references.
			return false;
		}
		// if they don't have the same name they are different for sure
		if (!function1.getFunctionName().equals(function2.getFunctionName())) {
			return false;
		}
		
		// List equality is order-sensitive, so equals(Monday, Tuesday) and equals(Tuesday, Monday)
		// differ here.
		if (!function1.getParameterValues().equals(function2.getParameterValues())) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode(Function<T> function) {
		// Equal functions must yield equal hashes, which holds because both factors come from the
		// same name and ordered parameter list used by areEqual. A zero hash on either side makes
		// the product zero, so such functions collide regardless of the other part.
		return function.getFunctionName().hashCode() * function.getParameterValues().hashCode();
	}
	
	

}
