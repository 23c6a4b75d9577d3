/*
 * Scans a decision table's input clauses and reports which unsupported shapes occur. Each clause
 * is sorted into up to four groups, keyed by clause with an empty value list: function-call
 * expressions, string-typed inputs, list inputs, and clauses whose item definition fails because a
 * decision has undefined logic. Only non-empty groups become structure items in a fresh
 * DmnStructureInformation, which is also stored so getStructureInformation returns the latest
 * check.
 */
package com.zenvolor.dmn.structure;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.util.collections.MapOfLists;

import java.util.LinkedList;

public class DmnDecisionTableStructureChecker {

	private DmnStructureInformation structureInformation;

	public DmnDecisionTableStructureChecker() {
		super();
		this.structureInformation = new DmnStructureInformation();
	}

	public DmnStructureInformation checkDecisionTable(DmnDecisionTable table) {
		// Replaced on each call so findings from an earlier table never carry over.
		structureInformation = new DmnStructureInformation();

		MapOfLists<DmnClause, Object> stringInputClauses = new MapOfLists<DmnClause, Object>();
		MapOfLists<DmnClause, Object> listInputClauses = new MapOfLists<DmnClause, Object>();
		MapOfLists<DmnClause, Object> functionCallInputClauses = new MapOfLists<DmnClause, Object>();
		MapOfLists<DmnClause, Object> requirementUnavailable = new MapOfLists<DmnClause, Object>();

		for (DmnInputClause inputClause : table.getInputClauses()) {

			DmnItemDefinition itemDefinition = null;

			try {
				itemDefinition = inputClause.getItemDefinition();
			} catch (IllegalStateException e) {
				if ("encountered decision with undefined logic".equals(e.getMessage())) {
					requirementUnavailable.put(inputClause, new LinkedList<Object>());
				} else {
					throw e;
				}
			}

			// Check+Collect item definition for input clauses
			DmnExpression inputExpression = inputClause.getExpression();
			if(inputExpression instanceof DmnFunctionCallExpression) {
				functionCallInputClauses.putAllToCorrectList(inputClause,new LinkedList<Object>());
			}

			// The checks are independent, so a string-typed list clause lands in both groups.
			if(itemDefinition != null) {
				if(itemDefinition.getDataType().equals(LiteralDataType.STRING)) {
					stringInputClauses.putAllToCorrectList(inputClause, new LinkedList<Object>());
				}
				if (itemDefinition.isList()) {
					listInputClauses.putAllToCorrectList(inputClause, new LinkedList<Object>());
				}
			}
		}

		// At most one item per kind, since DmnStructureInformation keys items by class.
		if (!stringInputClauses.isEmpty()) {
			structureInformation.addItem(new ContainsStringInputClause(stringInputClauses));
		}
		if(!listInputClauses.isEmpty()) {
			structureInformation.addItem(new ContainsListInputClause(listInputClauses));
		}
		if(!functionCallInputClauses.isEmpty()){
			structureInformation.addItem(new ContainsFunctionCallInputClause(functionCallInputClauses));
		}
		if(!requirementUnavailable.isEmpty()) {
			structureInformation.addItem(new RequirementNotAvailable(requirementUnavailable));
		}

		return structureInformation;
	}

	public DmnStructureInformation getStructureInformation() {
		return structureInformation;
	}
}
