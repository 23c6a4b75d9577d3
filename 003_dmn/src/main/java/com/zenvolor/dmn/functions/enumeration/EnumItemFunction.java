package com.zenvolor.dmn.functions.enumeration;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.equality.FunctionEqualityBySetTester;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

import java.util.List;

/**
 * This abstract class models a function on a {@link DmnEnumItem} and 
 * its subclasses define the kind of operation, such as the equality 
 * or the in test. Its parameters are compared set-based.
 */
public abstract class EnumItemFunction extends Function<DmnEnumItem>
{
	/**
	 * Every constructor replaces the default list-based tester with a set-based one, after super
	 * runs; a new constructor must do the same or equality becomes order-sensitive.
	 */
	public EnumItemFunction() {
		super();
		this.setEqualityTester(new FunctionEqualityBySetTester());
	}
	
	public EnumItemFunction(List<Value<DmnEnumItem>> parameters) {
		// The list is copied into an array, so the function owns its own parameter list.
		super(parameters.toArray(new Value[parameters.size()]));
		this.setEqualityTester(new FunctionEqualityBySetTester());
	}


	public EnumItemFunction(Value<DmnEnumItem>... parameters) {
		super(parameters);
		this.setEqualityTester(new FunctionEqualityBySetTester());
	}
	
	public EnumItemFunction(DmnEnumItem... parameters) {
		super(parameters);
		this.setEqualityTester(new FunctionEqualityBySetTester());		
	}
}
