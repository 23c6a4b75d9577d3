/*
 * Membership test of an enumeration clause value in a set of enum items. The equality tester is
 * set by EnumItemFunction, and negation produces EnumItemNotElementOf.
 */
package com.zenvolor.dmn.functions.enumeration;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

import java.util.List;

public class EnumItemElementOf extends EnumItemFunction 
{
	/**
	 * The list is copied by EnumItemFunction into a new list of the same Value objects.
	 */
	public EnumItemElementOf(List<Value<DmnEnumItem>> enumItems) {
		super(enumItems);
	}
	public EnumItemElementOf(Value<DmnEnumItem>... enumItems) {
		super(enumItems);
	}
	public EnumItemElementOf(DmnEnumItem... enumItems) {
		super(enumItems);
	}

	@Override
	public FunctionName getFunctionName() {
		return FunctionName.ELEMENT_OF;
	}
	
	@Override
	public Function asNegation() {
		// The list constructor copies the parameter values into a new list for the negated
		// function.
		EnumItemNotElementOf ret = new EnumItemNotElementOf(this.getParameterValues());
		// Reads the protected clause field directly, giving the same value as getClause.
		ret.setClause(this.clause);
		return ret;
	}
}
