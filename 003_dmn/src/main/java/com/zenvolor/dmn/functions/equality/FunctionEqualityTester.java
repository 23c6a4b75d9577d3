package com.zenvolor.dmn.functions.equality;

import com.zenvolor.dmn.functions.Function;

/** 
 * Compares two functions for equality.
 * One could implement this interface to provide different views on equality:
 * one tester might compare the parameters by the order they have been passed,
 * another one by a set, and yet another one by a strict equals.
 *
 */
public interface FunctionEqualityTester<T> {

	/**
	 * Tests two functions for equality.
	 * The implementation may define an exact equality,
	 * meaning both functions will have the same function name and have exactly the same parameters
	 * in the same order (a List), or one might be less strict and say that only
	 * the function names and parameters-as-a-set need to be equal.
	 * @param function1
	 * @param function2
	 */
	public boolean areEqual(Function<T> function1, Function<T> function2);
	
	/**
	 * Method to return an integer representing the identifier
	 * of the given function.
	 * @param function
	 */
	public int hashCode(Function<T> function);
	
}
