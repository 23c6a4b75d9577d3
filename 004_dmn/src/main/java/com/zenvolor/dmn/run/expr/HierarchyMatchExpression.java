/*
 * Literal hierarchy value: it wraps one DmnHierarchy given at construction and returns it
 * unchanged from eval.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnHierarchy;

public class HierarchyMatchExpression extends AbstractSimpleValueExpression {
	
	private DmnHierarchy hierarchyValue;


	public HierarchyMatchExpression(DmnHierarchy value) {
		this.hierarchyValue = value;
	}

	@Override
	public DmnObject eval() {
		return hierarchyValue;
	}

}
