package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.functions.Function;

import org.apache.commons.lang.NotImplementedException;

/**
 * Generates a Function Object for a given DMN input entry expression.
 */
public class InputEntryFunctionFactory extends FunctionFactory {
	
	public InputEntryFunctionFactory() {
	}

	@Override
	public Function<?> visit(DmnReferenceExpression expression) {
		// References are rejected as input entries. The rest behaves the same as in
		// FunctionFactory.
		throw new NotImplementedException();
	}
}
