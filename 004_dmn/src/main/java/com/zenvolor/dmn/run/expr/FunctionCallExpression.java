/*
 * Evaluates a named function call. The parameter expressions are evaluated first, fully in eval
 * and partially in partialEval. The function id then selects zip, append or appendAll, and any
 * other id goes to invokeFormulaeFunction. Each built-in checks its own argument count and
 * argument types; on a mismatch it logs through logInfo and returns a new DmnNull.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnCompositeImpl;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains default implementations for the built in functions append(),
 * appendAll() and zip(). All other functions are delegated to the formulae
 * functions.
 * 
 */
public class FunctionCallExpression extends AbstractFunctionCallExpression {

	public FunctionCallExpression(String functionId, Expression... parameterExpressions) {
		super(functionId, parameterExpressions);
	}
	
	public FunctionCallExpression(String functionId, List<Expression> parameterExpressions) {
		super(functionId, parameterExpressions);
	}

	@Override
	public DmnObject eval(Session session) {
		List<DmnObject> parameterValues = evalParameterExpressions(session);

		// Ids are compared case-sensitively with String.equals, so "Zip" falls through to the
		// formulae functions.
		if (functionId.equals("zip")) {
			return zip(parameterValues);
		}
		else
		if (functionId.equals("append")) {
			return append(parameterValues);
		}
		else
		if (functionId.equals("appendAll")) {
			return appendAll(parameterValues);
		}
		return invokeFormulaeFunction(parameterValues);
	}

	@Override
	public DmnObject partialEval(Session session) {
		// The dispatch is the same as in eval; only the way the arguments are evaluated differs.
		List<DmnObject> parameterValues = partialEvalParameterExpressions(session);

		if (functionId.equals("zip")) {
			return zip(parameterValues);
		}
		else
		if (functionId.equals("append")) {
			return append(parameterValues);
		}
		else
		if (functionId.equals("appendAll")) {
			return appendAll(parameterValues);
		}
		return invokeFormulaeFunction(parameterValues);
	}

	protected DmnObject append(List<DmnObject> parameterValues) {
		if (parameterValues.size() != 2) {
			logInfo("function 'append' takes exactly two arguments, but " + parameterValues.size() + " were given");
			return new DmnNull();
		}
		DmnObject firstParam = parameterValues.get(0);
		DmnObject secondParam = parameterValues.get(1);
		if (!(firstParam instanceof DmnList)) {
			logInfo("first arguement of 'append' function call has to be a list");
			return new DmnNull();
		}
		DmnList list = (DmnList) firstParam;
		// The second argument is passed to with as a single value, while appendAll passes a whole
		// list to withAll.
		return list.with(secondParam);
	}

	protected DmnObject appendAll(List<DmnObject> parameterValues) {
		if (parameterValues.size() != 2) {
			logInfo("function 'append' takes exactly two arguments, but " + parameterValues.size() + " were given");
			return new DmnNull();
		}
		DmnObject firstParam = parameterValues.get(0);
		DmnObject secondParam = parameterValues.get(1);
		// Both arguments must be DmnList; a non-list on either side yields DmnNull.
		if (!((firstParam instanceof DmnList) && (secondParam instanceof DmnList))) {
			logInfo(
					"append function call SHALL have exactly two arguments, both SHALL be a list of values");
			return new DmnNull();
		}
		DmnList list = (DmnList) firstParam;
		return list.withAll((DmnList)secondParam);
	}
	
	protected DmnObject zip(List<DmnObject> parameterValues) {
		if (parameterValues.size() != 2) {
			logInfo(
					"zip function call SHALL have exactly two arguments, both SHALL be a list of values");
			return new DmnNull();
		}
		DmnObject firstParam = parameterValues.get(0);
		DmnObject secondParam = parameterValues.get(1);
		if (!((firstParam instanceof DmnList) && (secondParam instanceof DmnList))) {
			logInfo(
					"zip function call SHALL have exactly two arguments, both SHALL be a list of values");
			return new DmnNull();
		}
		// The first list supplies the field names and the second supplies one inner list per
		// field, matched by position.
		DmnList fieldNames = (DmnList) firstParam;
		DmnList listOfLists = (DmnList) secondParam;
		List<List<DmnObject>> listsOfValues = asListsOfValues(listOfLists);
		if (listsOfValues == null) {
			return new DmnNull();
		}
		
		int numberOfSlots = fieldNames.asList().size();
		// The result has as many items as the longest inner list. For example, names ["a","b"]
		// with lists [[1,2,3],[4]] give three items: {a:1,b:4}, {a:2,b:null} and {a:3,b:null}.
		int maxNumberOfItems = 0;
		for (List<DmnObject> valueList : listsOfValues) {
			maxNumberOfItems = Math.max(maxNumberOfItems, valueList.size());
		}
		
		DmnList resultList = new DmnList();
		for (int itemIndex = 0; itemIndex < maxNumberOfItems; ++itemIndex) {
			DmnCompositeImpl item = new DmnCompositeImpl();
			for (int slotIndex = 0; slotIndex < numberOfSlots; ++slotIndex) {
				// The cast requires every field name to be a DmnString.
				DmnString nameObject = (DmnString)fieldNames.asList().get(slotIndex);
				String name = nameObject.getValue();
				List<DmnObject> slotValues = listsOfValues.get(slotIndex);
				DmnObject slotValue;
				// A shorter inner list is padded with DmnNull, so it does not shorten the result.
				if (itemIndex >= slotValues.size()) {
					slotValue = new DmnNull();
				}
				else {
					slotValue = slotValues.get(itemIndex);
				}
				item.add(name, name, slotValue);
			}
			resultList = resultList.with(item);
		}
		return resultList;
	}

	/**
	 * Returns null rather than an empty list when any element is not a DmnList. This lets zip tell
	 * bad input apart from an empty outer list, which leads to an empty result.
	 */
	private List<List<DmnObject>> asListsOfValues(DmnList listOfLists) {
		List<List<DmnObject>> result = new ArrayList<List<DmnObject>>();
		List<DmnObject> list = listOfLists.asList();
		for (DmnObject eachListObject : list) {
			if (!(eachListObject instanceof DmnList)) {
				logInfo("Violation of assumption for ZIP function: the second argument of the ZIP function has to be list of lists values.");
				return null;
			}
			DmnList eachList = (DmnList)eachListObject;
			result.add(eachList.asList());
		}
		return result;
	}

}
