/*
 * Literal enumeration value: it holds one DmnEnumeration, passed in directly or built from an id
 * and name via from, and eval returns it as is.
 */
package com.zenvolor.dmn.run.expr;

import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnEnumeration;

public class EnumMatchExpression extends AbstractSimpleValueExpression {

	private DmnEnumeration value;

	public EnumMatchExpression(DmnEnumeration value) {
		this.value = value;
	}

	public static EnumMatchExpression from(String id, String name) {
		return new EnumMatchExpression(new DmnEnumeration(id, name));
	}

	@Override
	public DmnObject eval() {
		return value;
	}

}
