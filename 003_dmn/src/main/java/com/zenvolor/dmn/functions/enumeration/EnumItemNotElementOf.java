/*
 * Non-membership test of an enumeration clause value against a set of enum items. It relies on
 * EnumItemFunction's constructors and equality tester.
 */
package com.zenvolor.dmn.functions.enumeration;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

import java.util.List;

public class EnumItemNotElementOf extends EnumItemFunction 
{
	public EnumItemNotElementOf(List<Value<DmnEnumItem>> enumItems) {
		super(enumItems);
	}
	public EnumItemNotElementOf(Value<DmnEnumItem>... enumItems) {
		super(enumItems);
	}
	
	public EnumItemNotElementOf(DmnEnumItem...itemsArray) {
		super(itemsArray);
	}
	
	/**
	 * Because asNegation is not overridden, negating this falls back to Function's default, which
	 * throws UnsupportedOperationException.
	 */
	@Override
	public FunctionName getFunctionName() {
		return FunctionName.NOT_ELEMENT_OF;
	}
}
