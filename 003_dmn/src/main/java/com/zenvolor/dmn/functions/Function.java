package com.zenvolor.dmn.functions;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.functions.equality.FunctionEqualityByListTester;
import com.zenvolor.dmn.functions.equality.FunctionEqualityTester;
import com.zenvolor.dmn.functions.number.RangeFunction;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of all clause functions: an operator name plus an ordered list of parameter values, with
 * equality delegated to a replaceable tester.
 */
public abstract class Function <T> 
{
	
	private static final Logger logger = LoggerFactory.getLogger(Function.class);
	
	
	protected DmnClause clause = null;
	
	public DmnClause getClause() {
		return clause;
	}

	public Function<T> setClause(DmnClause clause) {
		this.clause = clause;
		return this;
	}


	/**
	 * The equality tester tests for equality w.r.t. a given notion of 
	 * equality. In the simplest case the notion of equality is 
	 * set-based, i.e., identical list items, regardless of the
	 * order are considered equal.
	 * 
	 * By default a list-based equality between terms is assumed.
	 * Enumeration terms are compared set-based.
	 * 
	 * The subclasses have to set the equality tester accordingly! 
	 * See {@link com.zenvolor.dmn.functions.enumeration.EnumItemFunction} for an example.
	 */
	@SuppressWarnings("rawtypes")
	protected FunctionEqualityTester<T> equalityTester = new FunctionEqualityByListTester();
	
	
	/**
	 * Create a new instance of a subclass of Function whose parameters 
	 * are the given literals, each wrapped in a {@link Value}.
	 * 
	 * @param parameters The literals to be added as parameter values
	 */
	public Function(T... parameters)
	{
		this.parameters = new LinkedList<>();
		for(T parameter : parameters)
		{
			this.parameters.add(new Value<T>(parameter));
		}
	}

	public Function(List<Value<T>> parameters)
	{
		this.parameters = parameters;
	}
	
	public Function(Value<T>... parameters)
	{
		this.parameters = new LinkedList<>();
		for(Value<T> tempParam : parameters)
			this.parameters.add(tempParam);
	}
	
	/**
	 * Returns a new instance of the given Function (or sub class of 
	 * Function) object with given parameter values. Those will override
	 * the values of the objects function parameter values.
	 * 
	 *     NOTE: This only works if Function contains a constructor with 
	 *     a 'java.util.List' parameter. An "AnyFunction" is created with 
	 *     its no-argument constructor. A RangeFunction is created from the
	 *     first given parameter, which has to be a Range, or from its own
	 *     range if no parameters are given.
	 * 
	 * @param function   Function (or sub class of) object which has to 
	 *                   provide a constructor with 'java.util.List' parameter
	 * @param parameters list of parameters implementing the type of given 
	 *                   'function'
	 * @return new instance of given 'function' object with given 'parameters'
	 *     as new parameter or null, if something went wrong
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> Function<T> getSameFunctionWithParameters(Function<T> function, List parameters){
			// Checked reflection failures are logged and end in null, so callers must handle a
			// null copy.
			try {
				Function<T> copyOfFunction;
				
				// Any is rebuilt through its no-argument constructor, and the given parameters are
				// ignored.
				if(function.isAny()){
					copyOfFunction = function.getClass().getDeclaredConstructor().newInstance();
				} else if (function instanceof RangeFunction) {
					Range<?> range;
					// With no new parameters the copy keeps the original range; otherwise only the
					// first parameter is used and must be a Range, or a ClassCastException is
					// thrown.
					if(parameters == null || parameters.isEmpty()){
						range = ((RangeFunction) function).getRange();
					} else {
						range = (Range) parameters.iterator().next();
					}
					copyOfFunction = (Function<T>) function.getClass().getDeclaredConstructor(Range.class).newInstance(range);
				} else {
					// Other subclasses need a public-or-declared constructor taking exactly
					// java.util.List, else NoSuchMethodException leads to null.
					copyOfFunction = (Function<T>) function.getClass().getDeclaredConstructor(List.class).newInstance(parameters);
				}
				// The copy keeps the clause and the tester of the original, so set-based equality
				// survives copying even though the constructor reset it.
				copyOfFunction.setClause(function.getClause());
				copyOfFunction.setEqualityTester(function.getEqualityTester());
				return copyOfFunction;
			} catch (InstantiationException e) {
				logger.error(e.getMessage(), e);
			} catch (IllegalAccessException e) {
				logger.error(e.getMessage(), e);
			} catch (InvocationTargetException e) {
				logger.error(e.getMessage(), e);
			} catch (NoSuchMethodException e) {
				logger.error(e.getMessage(), e);
			}
		return null;
	}
	
	
	/**
	 * Final reference, but the list itself stays mutable through getParameterValues.
	 */
	private final List<Value<T>> parameters;

	public Function()
	{
		this.parameters = new LinkedList<>();
	}
	
	
	/**
	 * Return a new set of the literal parameter values of this function
	 * @return The literal parameter values as a set
	 */
	@SuppressWarnings("unchecked")
	public final Set<T> getParameterLiteralsAsSet()
	{
		// Duplicates collapse and order is lost; non-literal values such as item definition
		// references are skipped.
		Set<T> parameterValues = new HashSet<>();
		for(Value<T> dataType : parameters)
		{
			if(dataType.isLiteral())
				parameterValues.add((T) dataType.getLiteral());
		}
		return parameterValues;
	}
	
	/**
	 * Return the list of all parameter values of this function
	 * @return The parameter values
	 */
	public final List<Value<T>> getParameterValues()
	{
		// Returns the live list, not a copy; changes affect this function and any function that
		// was built from the same list.
		return this.parameters;
	}

	
	/**
	 * Return a new list of the literal parameter values of this function
	 * @return The literal parameter values as a list
	 */
	@SuppressWarnings("unchecked")
	public final List<T> getParameterLiteralsAsList()
	{
		// Keeps order and duplicates, unlike the set variant, but likewise skips non-literal
		// values.
		List<T> parameterValues = new LinkedList<>();
		for(Value<T> value : parameters)
		{
			if(value.isLiteral())
				parameterValues.add( (T) value.getLiteral());
		}
		return parameterValues;
	}
	
	public abstract FunctionName getFunctionName();
	
	
	/** 
	 * @return True if this function models "Any" otherwise false
	 */
	public boolean isAny() {
		return false;
	}
	
	/**
	 * Checks if the function has at least one parameter
	 * @return True if there are some parameters otherwise false
	 */
	public boolean hasParameters() {
		return (this.parameters.size() > 0);
	}
	
	@SuppressWarnings("unchecked")
	@Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match is required, so functions with equal parameters but different
        // subclasses, e.g. equals and not-equals, never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Function<T> otherFunction = (Function<T>) o;
        return equalityTester.areEqual(this, otherFunction);
    }

    @SuppressWarnings("unchecked")
	@Override
    public int hashCode() {
        // Tester must be consistent with areEqual so that equal functions land in the same hash
        // bucket.
        return equalityTester.hashCode(this);
    }
    
    
    @Override
    public String toString(){
    	return getFunctionName() + " " + getParametersAsString();
    }
    
    
    protected String getParametersAsString(){
    	if(this.isAny()){
    		return "ANY";
    	}
    	// Built from the literal set, so non-literal parameters are omitted and multi-value order
    	// follows HashSet iteration. For example, literals 1 and 2 print as "[1, 2]" in an
    	// unspecified order, and one literal prints without brackets.
    	Set<?> parameters = getParameterLiteralsAsSet();
    	String result = "";
    	if(parameters != null && parameters.size() > 0){
    		Object[] para = parameters.toArray();
    		if(para.length == 1){
    			result = result + String.valueOf(para[0]);
    		} else if(para.length > 1){
    			result = "[";
    			result = result + StringUtils.join(para, ", ");
    			result = result + "]";
    		}
    	}
    	return result;
    }

	public FunctionEqualityTester<T> getEqualityTester() {
		return equalityTester;
	}

	public void setEqualityTester(FunctionEqualityTester<T> equalityTester) {
		this.equalityTester = equalityTester;
	}
	
	/**
	 * @return Returns true if this Function is an implementation for a data acceptance clause otherwise false
	 */
	public boolean isDataAcceptance(){
		return false;
	}
	
	/**
	 * Returns a new Any without the clause or tester of this function.
	 */
	public Function asAny() {
		return new AnyFunction();
	}

	/**
	 * Returns a negated instance of this function
	 * @return The negated instance
	 * @throws UnsupportedOperationException if the operation is not supported by the function
	 */
	public Function asNegation() {
		throw new UnsupportedOperationException();
	}

	public Function asDisjunctionList(DmnDisjunctionExpression dmnListExpression) {
		throw new UnsupportedOperationException();
	}

	public Function withOperator(ComparisonOperator operator) {
		throw new UnsupportedOperationException();
	}

}
