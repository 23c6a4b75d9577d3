/*
 * Equality test of an enumeration clause value. Its negation is EnumItemNotEquals, and
 * asDisjunctionList merges a disjunction of single-item expressions into one EnumItemElementOf
 * over all their items.
 */
package com.zenvolor.dmn.functions.enumeration;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;
import com.zenvolor.dmn.utils.factories.FunctionFactory;

import java.util.ArrayList;
import java.util.List;

public class EnumItemEquals extends EnumItemFunction
{
	
	public EnumItemEquals(List<Value<DmnEnumItem>> parameters) {
		super(parameters);
	}
	
	public EnumItemEquals(DmnEnumItem... parameters) {
		super(parameters);
	}

	public EnumItemEquals(Value<DmnEnumItem>... parameters) {
		super(parameters);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.EQUALS;
	}
	
	@Override
	public Function asNegation() {
		// The new function gets a copied list of the same Value objects plus this function's
		// clause.
		EnumItemNotEquals ret = new EnumItemNotEquals(this.getParameterValues());
		ret.setClause(this.getClause());
		return ret;
	}
	
	@Override
	public Function asDisjunctionList(DmnDisjunctionExpression dmnListExpression) 
	{
		List<Value<DmnEnumItem>> dmnEnumItems = new ArrayList<Value<DmnEnumItem>>();
		// generate an element of function
		FunctionFactory fac = new FunctionFactory();
		// For example, a disjunction of expressions for items A and B collects the Values A and B,
		// and the loop ends with an EnumItemElementOf over [A, B].
		for(DmnExpression exp : dmnListExpression.getExpressions())
		{
			// Each expression must convert to an EnumItemFunction, or the cast throws
			// ClassCastException. Every parameter it holds is appended, so duplicates are kept in
			// the list.
			EnumItemFunction asFunction = (EnumItemFunction) fac.asFunction(exp);
			dmnEnumItems.addAll(asFunction.getParameterValues());
		}
		
		EnumItemElementOf ret = new EnumItemElementOf(dmnEnumItems);
		// The clause is taken from the disjunction expression, not from this function, and must be
		// a DmnInputClause for the cast to succeed.
		ret.setClause((DmnInputClause) dmnListExpression.getClause());
		return ret;
	}
}
