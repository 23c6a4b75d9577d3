/*
 * Inequality test of an enumeration clause value against enum items. It is built by
 * EnumItemEquals.asNegation, and its parameters pass through EnumItemFunction.
 */
package com.zenvolor.dmn.functions.enumeration;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

import java.util.List;

public class EnumItemNotEquals extends EnumItemFunction
{
	
	public EnumItemNotEquals(List<Value<DmnEnumItem>> enumItems) {
		super(enumItems);
	}
	
	public EnumItemNotEquals(Value<DmnEnumItem>... items) {
		super(items);
	}
	
	public EnumItemNotEquals(DmnEnumItem... itemsArray) {
		super(itemsArray);
	}
	
	/**
	 * Because asNegation is not overridden, negating this throws UnsupportedOperationException
	 * from Function.
	 */
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_EQUALS;
	}
}
