/*
 * Gathers the enum items named in an expression tree. gatherItems runs a new collector over the
 * given expression. Negations are unwrapped, and the children of lists and disjunctions are
 * visited with their sets joined, so an item under a negation is collected like any other. An
 * enumeration expression adds its one item, while every other node, and an enumeration with no
 * item, adds an empty set.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.reference.DmnEnumerationExpression;
import com.zenvolor.dmn.itemdefinitions.DmnEnumItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class EnumItemCollector extends DefaultExpressionFactory<Set<DmnEnumItem>> {

	@Override
	protected Set<DmnEnumItem> getDefaultReturnValue() {
		return new HashSet<DmnEnumItem>();
	}

	public static Set<DmnEnumItem> gatherItems(DmnExpression expr) {
		EnumItemCollector collector = new EnumItemCollector();
		return expr.accept(collector);
	}
	
	@Override
	public Set<DmnEnumItem> visit(DmnNegationExpression expression) {
		return expression.getNegatedExpression().accept(this);
	}
	
	@Override
	public Set<DmnEnumItem> visit(DmnListExpression expression) {
		Set<DmnEnumItem> result = new HashSet<DmnEnumItem>();
		for (DmnExpression child: expression.getExpressions()) {
			// Joining into a HashSet drops duplicates, so an item named in two children appears
			// once.
			result.addAll(child.accept(this));
		}
		return result;
	}

	@Override
	public Set<DmnEnumItem> visit(DmnDisjunctionExpression expression) {
		Set<DmnEnumItem> result = new HashSet<DmnEnumItem>();
		for (DmnExpression child: expression.getExpressions()) {
			result.addAll(child.accept(this));
		}
		return result;
	}
	
	@Override
	public Set<DmnEnumItem> visit(DmnEnumerationExpression expression) {
		if (expression.getItem() != null) {
			// The singleton set cannot be changed, which works here because callers only read it
			// through addAll.
			return Collections.singleton(expression.getItem());
		} else {
			return super.visit(expression);
		}
	}

}
