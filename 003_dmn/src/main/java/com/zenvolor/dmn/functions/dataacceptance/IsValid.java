/*
 * Data-acceptance check, flagged by isDataAcceptance, that names IS_VALID. Its negation is
 * IsInvalid.
 */
package com.zenvolor.dmn.functions.dataacceptance;

import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;

import java.util.List;

public class IsValid extends Function {

	/**
	 * The raw list is kept as it is by Function's List constructor.
	 */
	public IsValid(List parameterValues) {
		super(parameterValues);
	}
	
	public IsValid() {
		super();
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.IS_VALID;
	}
	
	@Override
	public boolean isDataAcceptance(){
		return true;
	}
	
	@Override
	public Function asNegation() {
		// The result shares this function's parameter list object and receives its clause.
		Function ret = new IsInvalid(getParameterValues()); 
		ret.setClause(getClause());
		return ret;
	}
}
