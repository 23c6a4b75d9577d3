package com.zenvolor.dmn.functions;

/**
 * FunctionName is an enumeration of all operators that a function can 
 * apply to the value of a clause.
 */
public enum FunctionName
{
	// equality
	EQUALS, NOT_EQUALS, 

	// set membership
	ELEMENT_OF, NOT_ELEMENT_OF, 

	// ranges 
	IN_RANGE, 
	NOT_IN_RANGE,

	// ordering comparisons
	LESS_THAN /* < */, GREATER_THAN /* > */, LESS_OR_EQUALS /* <= */, GREATER_OR_EQUALS /* >= */,

	// containment functions
	CONTAINS, NOT_CONTAINS, 
	/**
	 * CONTAINS_ANY_OF and NOT_CONTAINS_ANY differ in spelling; both are referenced by name
	 * elsewhere, so keep them as they are.
	 */
	CONTAINS_ANY_OF, CONTAINS_ONLY, 
	NOT_CONTAINS_ANY, 
	STARTS_WITH, ENDS_WITH,
	
	// data acceptance functions
	IS_VALID, IS_INVALID,
	IS_DEFINED, IS_UNDEFINED;
}
