/*
 * Gathers the hierarchy items an expression tree refers to through gatherItems, the only entry
 * point, since the constructor is private and each call builds its own collector. Negations are
 * looked through, and lists and disjunctions union their children's sets. A hierarchy expression
 * with an item contributes that one item, so a list holding H1 and not H2 yields {H1, H2}.
 */
package com.zenvolor.dmn.utils.factories;

import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.DmnDisjunctionExpression;
import com.zenvolor.dmn.expr.DmnListExpression;
import com.zenvolor.dmn.expr.DmnNegationExpression;
import com.zenvolor.dmn.expr.reference.DmnHierarchyExpression;
import com.zenvolor.dmn.itemdefinitions.DmnHierarchyItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HierarchyItemCollector extends DefaultExpressionFactory<Set<DmnHierarchyItem>> {
	
	private HierarchyItemCollector() {
		
	}

	@Override
	protected Set<DmnHierarchyItem> getDefaultReturnValue() {
		return new HashSet<>();
	}
	
	public static Set<DmnHierarchyItem> gatherItems(DmnExpression expr) {
		HierarchyItemCollector collector = new HierarchyItemCollector();
		return expr.accept(collector);
	}
	
	@Override 
	public Set<DmnHierarchyItem> visit(DmnNegationExpression expression) {
		return expression.getNegatedExpression().accept(this);
	}
	
	@Override
	public Set<DmnHierarchyItem> visit(DmnListExpression expression) {
		// A fresh HashSet is needed because a child may return the immutable singleton from the
		// hierarchy visit.
		Set<DmnHierarchyItem> result = new HashSet<>();
		for (DmnExpression child : expression.getExpressions()) {
			result.addAll(child.accept(this));
		}
		return result;
	}
	
	@Override 
	public Set<DmnHierarchyItem> visit(DmnDisjunctionExpression expression) {
		Set<DmnHierarchyItem> result = new HashSet<>();
		for (DmnExpression child : expression.getExpressions()) {
			result.addAll(child.accept(this));
		}
		return result;		
	}
	
	@Override 
	public Set<DmnHierarchyItem> visit(DmnHierarchyExpression expression) {
		if (expression.getItem() != null) {
			return Collections.singleton(expression.getItem());
		}
		return super.visit(expression);
	}
}
