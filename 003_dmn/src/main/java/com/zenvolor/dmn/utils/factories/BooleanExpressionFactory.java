package com.zenvolor.dmn.utils.factories;

/**
 * The default implementation for boolean expression analysis.
 * any expression returns false.
 *
 */
public abstract class BooleanExpressionFactory extends DefaultExpressionFactory<Boolean> {
	
	/**
	 * Any expression type not overridden answers false.
	 */
	@Override
	protected Boolean getDefaultReturnValue() {
		return false;
	}

}
