/*
 * Works out the item definition a function call returns. Most function ids map to a fixed scalar
 * type, and the rest derive their type from the arguments. The list-editing and date-adding
 * functions reuse the first argument's definition, and ZIP builds a complex list type with one
 * named relation per input list. Any id without a case below, and any ZIP call whose arguments
 * have the wrong shape, ends in IllegalStateException.
 */
package com.zenvolor.dmn.expr;

import com.zenvolor.dmn.DmnComplexLocalRelation;
import com.zenvolor.dmn.DmnComplexRelation;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

import java.util.ArrayList;
import java.util.List;

public class FunctionCallReturnTypeInferer {

	/**
	 * Each of these builders returns a new definition on every call, holding only a data type.
	 */
	private DmnItemDefinition booleanReturnType() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.BOOLEAN);
		return result;
	}

	private DmnItemDefinition numberReturnType() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.NUMBER);
		return result;
	}

	private DmnItemDefinition textReturnType() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.STRING);
		return result;
	}

	private DmnItemDefinition dateReturnType() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.DATE);
		return result;
	}

	private DmnItemDefinition dateTimeReturnType() {
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.DATETIME);
		return result;
	}

	/**
	 * Returns the item definition, that holds the return type of a given
	 * function call
	 */
	public DmnItemDefinition inferItemDefinition(DmnFunctionCallExpression functionCallExpr) {

		// A switch on an enum value, so a null function id throws NullPointerException.
		switch (functionCallExpr.getMethodName()) {
		// Boolean
		case ELEMENT_OF:
		case CONTAINS_ONLY:
		case CONTAINS:
		case STARTS_WITH:
		case ENDS_WITH:
		case IS_ALPHA:
		case IS_NUMERIC:
		case IS_ALPHANUMERIC:
		case NOT_CONTAINS_ANY:
		case IS_SPACES:
		case NOT:
			return booleanReturnType();
		// Number
		case LEN:
		case ABS:
		case MODULO:
		case FLOOR:
		case CEILING:
		case ROUND_UP:
		case ROUND_DOWN:
		case POWER:
		case ROUND:
		case PERCENT:
		case COUNT:
		case NUMBER:
		case INTEGER:
		case SUM:
		case PRODUCT:
		case TEXT_OCCURRENCES:
		case MIN:
		case MAX:
		case MODE:
		case AVG:
		case MEDIAN:
		case YEAR_DIFF:
		case YEAR:
		case MONTH_DIFF:
		case DAY_DIFF:
		case HOUR_DIFF:
		case HOUR:
		case MINUTES_DIFF:
		case MINUTE:
		case MONTH:
		case DAY:
		case WEEKDAY:
			return numberReturnType();
		// String
		case LOWER:
		case UPPER:
		case CONCAT:
		case TEXT:
		case LEFT:
		case RIGHT:
		case MID:
		case TRIM:
			return textReturnType();
		// Date
		case TODAY:
		case DATE:
			return dateReturnType();
		// DateTime
		case NOW:
		case DATETIME:
			return dateTimeReturnType();

		// Others
		case APPEND:
			// The list functions return the type of their first argument, so appending to a list
			// of numbers still infers a list of numbers.
			return functionCallExpr.getParameter(0).inferItemDefinition();
		case APPEND_ALL:
			return functionCallExpr.getParameter(0).inferItemDefinition();
		case REMOVE:
			return functionCallExpr.getParameter(0).inferItemDefinition();
		case REMOVE_ALL:
			return functionCallExpr.getParameter(0).inferItemDefinition();
		case YEAR_ADD:
		// Adding years, months or days keeps the first argument's type, so a DATE stays DATE and a
		// DATETIME stays DATETIME.
		case MONTH_ADD:
		case DAY_ADD:
			return functionCallExpr.getParameter(0).inferItemDefinition();

		// Complex types.
		case ZIP:
			return inferTypeForZipFunctionCall(functionCallExpr);
		}

		// Reached only by a function id that has no case above.
		throw new IllegalStateException();
	}


	private DmnItemDefinition inferTypeForZipFunctionCall(DmnFunctionCallExpression functionCallExpr) {

		// ZIP needs exactly two parameters: a list of relation names and a list of value lists.
		if (functionCallExpr.getParameters().size() != 2) {
			throw new IllegalStateException();
		}

		DmnExpression relationNamesExpression = functionCallExpr.getParameters().get(0);

		if (!relationNamesExpression.isList()) {
			throw new IllegalStateException();
		}

		DmnListExpression relationNamesListExpr = (DmnListExpression) relationNamesExpression;

		if (relationNamesListExpr.getExpressions().isEmpty()) {
			throw new IllegalStateException();
		}

		int numberOfRelations = relationNamesListExpr.getExpressions().size();

		List<String> relationNames = new ArrayList<String>();
		for (DmnExpression relationNameExpr : relationNamesListExpr.getExpressions()) {
			// Each name must be a STRING literal; a name given as a number or any non-literal
			// expression ends the inference.
			if (!relationNameExpr.isLiteral()) {
				throw new IllegalStateException();
			}

			DmnSimpleLiteralExpression relationNameLitExpr = (DmnSimpleLiteralExpression) relationNameExpr;

			if (!relationNameLitExpr.isText()) {
				throw new IllegalStateException();
			}

			relationNames.add(relationNameLitExpr.getStringValue());
		}

		DmnExpression valueExpr = functionCallExpr.getParameters().get(1);

		if (!valueExpr.isList()) {
			throw new IllegalStateException();
		}

		DmnListExpression valueListofListsExpr = (DmnListExpression) valueExpr;

		// There must be one value list per name, so the names ["a", "b"] require exactly two value
		// lists.
		if (valueListofListsExpr.getExpressions().size() != numberOfRelations) {
			throw new IllegalStateException();
		}

		List<DmnItemDefinition> relationTypes = new ArrayList<>();

		for (DmnExpression valueListExpr : valueListofListsExpr.getExpressions()) {

			// Each value must infer as a list; its element type comes from a copy with the list
			// flag cleared, leaving the inferred definition itself unchanged.
			DmnItemDefinition listType = valueListExpr.inferItemDefinition();

			if (!listType.isList()) {
				throw new IllegalStateException();
			}

			DmnItemDefinition itemType = listType.copy();
			itemType.setIsList(false);

			relationTypes.add(itemType);

		}

		List<DmnComplexRelation> relations = new ArrayList<>();

		// Names and types are paired by index: zip(["age", "name"], [[30, 40], ["x", "y"]]) yields
		// a relation age of NUMBER and a relation name of STRING, each using its name as both id
		// and title.
		for (int i = 0; i < relationNames.size(); ++i) {
			String relationName = relationNames.get(i);
			DmnItemDefinition relationType = relationTypes.get(i);

			DmnComplexLocalRelation relation = new DmnComplexLocalRelation(relationType);
			relation.setRelationId(relationName);
			relation.setTitle(relationName);

			relations.add(relation);
		}

		// The result is a list of COMPLEX rows whose fields are the relations built above.
		DmnItemDefinition result = new DmnItemDefinition();
		result.setDataType(LiteralDataType.COMPLEX);
		result.setIsList(true);
		result.setRelations(relations);

		return result;
	}

}
