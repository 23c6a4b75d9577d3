/*
 * Base for Function subclasses over Boolean values; the constructors wrap a literal, an item
 * definition or a list into Value parameters, and the default negation builds a BooleanNotEquals.
 */
package com.zenvolor.dmn.functions.bool;

import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.List;

public abstract class BooleanFunction extends Function<Boolean>
{
	public BooleanFunction() {
		super();
	}
	public BooleanFunction(Boolean value){
		this(new Value<Boolean>(value));
	}
	public BooleanFunction(DmnItemDefinition itemDefinition){
		this(new Value<Boolean>(itemDefinition));
	}
	public BooleanFunction(Value<Boolean> value){
		super(value);
	}
	public BooleanFunction(List<Value<Boolean>> booleans) {
		// A list of n values becomes an n-element array, so an empty list passes an empty array.
		super(booleans.toArray(new Value[booleans.size()]));
	}
	
	@Override
	public Function asNegation() {
		// Negation keeps the parameters and the clause.
		return new BooleanNotEquals(getParameterValues()).setClause(getClause());
	}
}
