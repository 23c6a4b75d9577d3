/*
 * Models the "any" condition: it holds no parameters, reports EQUALS as its name, and asAny and
 * asNegation both return the same instance.
 */
package com.zenvolor.dmn.functions;

public class AnyFunction extends Function
{

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}

	@Override
	public boolean isAny() {
		return true;
	}

	@Override
	public Function asAny() {
		return this;
	}

	@Override
	public Function asNegation() 
	{
		return this;
	}

}
