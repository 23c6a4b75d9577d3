/*
 * Converts a DMN expression tree into a Function by visiting it; asFunction is the entry point and
 * the recursive visits below call back into it. A null expression, or a visit that returns null,
 * becomes an UnsupportedOperationException, and each successful result is given the clause of the
 * expression it came from. Literals and references become equality functions chosen by data type.
 * Intervals are handed to a new NumberRangeFactory or TimeRangeFactory. Negation, disjunction and
 * unary comparison first convert an inner expression and then reshape the resulting function. The
 * visitor has no fields, so one instance can convert many expressions.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.datatypes.Range;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.expr.DmnAnnotationExpression;
import com.zenvolor.dmn.expr.DmnAnyExpression;
import com.zenvolor.dmn.expr.DmnArithmeticExpression;
import com.zenvolor.dmn.expr.DmnArithmeticNegationExpression;
import com.zenvolor.dmn.expr.DmnComparisonExpression;
import com.zenvolor.dmn.expr.DmnDataAcceptanceExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnLogicalExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.DmnUnaryTestFunctionCallExpression;
import com.zenvolor.dmn.expr.ExpressionVisitor;
import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.expr.types.FunctionId;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.functions.AnyFunction;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.bool.BooleanEquals;
import com.zenvolor.dmn.functions.dataacceptance.IsDefined;
import com.zenvolor.dmn.functions.dataacceptance.IsInvalid;
import com.zenvolor.dmn.functions.dataacceptance.IsUndefined;
import com.zenvolor.dmn.functions.dataacceptance.IsValid;
import com.zenvolor.dmn.functions.enumeration.EnumItemEquals;
import com.zenvolor.dmn.functions.list.ListEquals;
import com.zenvolor.dmn.functions.number.NumberEquals;
import com.zenvolor.dmn.functions.number.NumberInRange;
import com.zenvolor.dmn.functions.temporal.TemporalEquals;
import com.zenvolor.dmn.functions.temporal.TemporalInRange;
import com.zenvolor.dmn.functions.text.StringContains;
import com.zenvolor.dmn.functions.text.StringEndsWith;
import com.zenvolor.dmn.functions.text.StringEquals;
import com.zenvolor.dmn.functions.text.StringNotContains;
import com.zenvolor.dmn.functions.text.StringStartsWith;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItem;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.utils.BaseLocalUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.joda.time.ReadablePartial;

/**
 * Creates Function objects.
 *
 */
public class FunctionFactory implements ExpressionVisitor<Function<?>> {

	/**
	 * Nested visits go back through this method, so every sub-function is null-checked and gets
	 * its own expression's clause before the outer visit reshapes it.
	 */
	public Function<?> asFunction(DmnExpression expr) {
		if (expr == null) {
			throw new UnsupportedOperationException("Expression must not be null");
		}
		Function<?> result = expr.accept(this);
		if (result == null) {
			throw new UnsupportedOperationException("Could not generate function for "
					+ expr.getClass().getCanonicalName());
		}
		result.setClause(expr.getClause());
		return result;
	}

	@Override
	public Function<?> visit(DmnSimpleLiteralExpression expression) {
		Object value = expression.getValue();
		// A literal with no value matches anything, so it becomes AnyFunction before its data type
		// is consulted.
		if (value == null) {
			return new AnyFunction();
		}
		return determineFunctionByType(expression, value);
	}

	private Function<?> determineFunctionByType(DmnSimpleLiteralExpression expression, Object value) {
		// Values are parsed from their toString form, so for NUMBER both "5" and 5 give
		// NumberEquals(5.0). For BOOLEAN only text equal to true, ignoring case, gives true, and
		// any other text gives false. Temporal values must already be Strings or the cast throws
		// ClassCastException. Unlisted types return null.
		switch (expression.getDataType()) {
			case BOOLEAN:
				return new BooleanEquals(Boolean.valueOf(value.toString()));
			case NUMBER:
				return new NumberEquals(Double.valueOf(value.toString()));
			case TIME:
			case DATETIME:
			case DATE:
				return new TemporalEquals(
						BaseLocalUtil.getBaseLocalFromString((String) value));
			case STRING:
				return new StringEquals((String)value);
			default:
				return null;
		}
	}

	@Override
	public Function<?> visit(DmnAnyExpression expression) {
		return new AnyFunction();
	}

	@Override
	public Function<?> visit(DmnDataAcceptanceExpression expression) {
		// Each acceptance kind maps to a function that takes no argument; an unlisted kind returns
		// null.
		switch (expression.getDataAcceptanceType()) {
			case IS_DEFINED:
                return new IsDefined();
			case IS_INVALID:
                return new IsInvalid();
			case IS_UNDEFINED:
                return new IsUndefined();
			case IS_VALID:
                return new IsValid();
			default:
				return null;
		}
	}

	@Override
	public Function<?> visit(DmnIntervalExpression expression) {
		// Only the start bound's type picks the range kind: NUMBER is tried first, then any
		// temporal type, else null. A fresh range factory is made for each interval because those
		// factories accumulate bounds in their fields.
		if (LiteralDataType.NUMBER.equals(expression.getStart().getDataType())) {
			NumberRangeFactory f = new NumberRangeFactory();
			Range<Double> range = f.create(expression);
			return new NumberInRange(range);
		}
		if (expression.getStart().getDataType().isTemporal()) {
			TimeRangeFactory f = new TimeRangeFactory();
			Range<ReadablePartial> range = f.create(expression);
			return new TemporalInRange(range);
		}
		return null;
	}

	@Override
	public Function<?> visit(DmnNegationExpression expression) {
		// The inner expression is fully built, and given its clause, before asNegation is applied
		// to it.
		return asFunction(expression.getNegatedExpression()).asNegation();
	}

	@Override
	public Function<?> visit(DmnListExpression expression) {
		List<Value<?>> functionParameters = new LinkedList<>();
		List<DmnExpression> expressions = expression.getExpressions();
		// An empty list constrains nothing, so it matches anything.
		if (expressions.isEmpty()) {
			return new AnyFunction();
		}
		// Set by the first literal or reference and compared with each later one. A NUMBER literal
		// followed by a STRING literal returns null at the second element, which asFunction turns
		// into an exception.
		LiteralDataType dataTypeOfList = null;
		for (DmnExpression expressionElement : expressions) {
			if (expressionElement instanceof DmnSimpleLiteralExpression) {
				DmnSimpleLiteralExpression literalExpression = (DmnSimpleLiteralExpression) expressionElement;
				LiteralDataType dataType = literalExpression.getDataType();
				if (dataTypeOfList != null && !dataTypeOfList.equals(dataType)) {
					return null;
				}
				dataTypeOfList = dataType;
				functionParameters.add(new Value<>(literalExpression.getValue()));
				continue;
			}
			else if(expressionElement instanceof DmnReferenceExpression) {
				DmnReferenceExpression referenceExpression = (DmnReferenceExpression) expressionElement;
				LiteralDataType dataType = referenceExpression.inferItemDefinition().getDataType();
				if (dataTypeOfList != null && !dataTypeOfList.equals(dataType)) {
					return null;
				}
				dataTypeOfList = dataType;
				functionParameters.add(new Value<>(referenceExpression.inferItemDefinition()));
				continue;
			}  
			else if (expressionElement instanceof DmnEnumerationExpression) {
				// Enumeration and hierarchy items are added without a type check and leave
				// dataTypeOfList unchanged. Elements of any other kind add no parameter.
				DmnEnumerationExpression enumExpression = (DmnEnumerationExpression) expressionElement;
				DmnEnumItem enumItem = enumExpression.getItem();
				functionParameters.add(new Value<>(enumItem));
				continue;
			}
			else if (expressionElement instanceof DmnHierarchyExpression) {
				DmnHierarchyExpression hierarchyExpression = (DmnHierarchyExpression) expressionElement;
				DmnHierarchyItem hierarchyItem = hierarchyExpression.getItem();
				functionParameters.add(new Value<>(hierarchyItem));
				continue;
			}
		}
		// For example, the NUMBER literals 1, 2 and 3 give a ListEquals over three Values in
		// source order, since a LinkedList keeps insertion order.
		return new ListEquals<>(functionParameters);
	}

	@Override
	public Function<?> visit(DmnDisjunctionExpression expression) {
		// Only the first alternative is converted here, and the whole disjunction is passed to
		// that function's asDisjunctionList. An empty disjunction makes get(0) throw
		// IndexOutOfBoundsException.
		DmnExpression firstExpression = expression.getExpressions().get(0);
		Function<?> firstExpressionFunction = this.asFunction(firstExpression);
		return firstExpressionFunction.asDisjunctionList(expression);
	}

	@Override
	public Function<?> visit(DmnUnaryComparisonExpression expression) {
		// The operand is first turned into an equality function and then given the operator; for a
		// NUMBER literal 10 with LESS, NumberEquals(10.0) receives withOperator(LESS).
		Function<?> asFunction = asFunction(expression.getOperand());
		return asFunction.withOperator(expression.getOperator());
	}

	@Override
	public Function<?> visit(DmnArithmeticExpression expression) {
		// No function is built for arithmetic expressions; through asFunction the null becomes an
		// UnsupportedOperationException. The same applies to arithmetic negation, plain function
		// calls, and logical, comparison and annotation expressions.
		return null;
	}

	@Override
	public Function<?> visit(DmnArithmeticNegationExpression expression) {
		return null;
	}

	@Override
	public Function<?> visit(DmnReferenceExpression expression) {
		// The inferred item definition's data type picks the equality function, which receives the
		// definition itself instead of a literal value; unlisted types return null.
		DmnItemDefinition itemDefinition = expression.inferItemDefinition();
		LiteralDataType type = itemDefinition.getDataType();
		switch (type) {
			case BOOLEAN:
				return new BooleanEquals(itemDefinition);
			case NUMBER:
				return new NumberEquals(itemDefinition);
			case TIME:
			case DATETIME:
			case DATE:
				return new TemporalEquals(itemDefinition);
			case STRING:
				return new StringEquals(itemDefinition);
			default:
				return null;
		}
	}

	@Override
	public Function<?> visit(DmnEnumerationExpression expression) {
		// With no item id the entry matches anything. Note that the hierarchy visit below tests
		// the item itself rather than an id.
		if(expression.getItemId() == null) return new AnyFunction();
		return new EnumItemEquals(expression.getItem());
	}

	@Override
	public Function<?> visit(DmnHierarchyExpression expression) {
		if(expression.getItem() == null) return new AnyFunction();
		// Hierarchy items reuse EnumItemEquals rather than a separate hierarchy equality function.
		return new EnumItemEquals(expression.getItem());
	}

	@Override
	public Function<?> visit(DmnFunctionCallExpression functionCallExpression) {
		return null;
	}

	@Override
	public Function<?> visit(DmnUnaryTestFunctionCallExpression functionCallExpression) {
		List<DmnExpression> parameters = functionCallExpression.getParameters();
		// A call without parameters yields null, which asFunction reports as unsupported.
		if (parameters == null || parameters.isEmpty()) {
			return null;
		}
		
		DmnExpression firstParameter = parameters.get(0);
		// Only the first parameter is read, and it must be a literal; any later parameters are
		// ignored.
		if (!(firstParameter instanceof DmnSimpleLiteralExpression)) {
			throw new NotImplementedException();
		}
		DmnSimpleLiteralExpression literalExpression = (DmnSimpleLiteralExpression) firstParameter;
		Object value = literalExpression.getValue();
		// Only STRING literals are supported. Each method name maps to one string test built from
		// the literal's text; STARTS_WITH with "ab" gives StringStartsWith("ab"), and any other
		// name throws IllegalArgumentException.
		if (literalExpression.getDataType().equals(LiteralDataType.STRING)) {
			FunctionId methodName = functionCallExpression.getMethodName();
			switch (methodName) {
			case CONTAINS:
				return new StringContains(value.toString());
			case NOT_CONTAINS_ANY:
				return new StringNotContains(value.toString());
			case STARTS_WITH:
				return new StringStartsWith(value.toString());
			case ENDS_WITH:
				return new StringEndsWith(value.toString());
			default:
				throw new IllegalArgumentException("Unsupported method call for String!");
			}
		} else {
			throw new NotImplementedException();
		}
	}

	@Override
	public Function<?> visit(DmnLogicalExpression expression) {
		return null;
	}

	@Override
	public Function<?> visit(DmnComparisonExpression dmnAlternateExpression) {
		return null;
	}

	@Override
	public Function<?> visit(DmnAnnotationExpression dmnAnnotationExpression) {
		return null;
	}
}
