/*
 * A wildcard for any value: it matches every object, is never null, adds nothing to an evaluation
 * result and prints as <Any>. DmnAnyComposite inherits this behaviour.
 */
package com.zenvolor.dmn.data.wildcards;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnAbstractObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnLogical;
import com.zenvolor.dmn.data.basic.DmnString;
import com.zenvolor.dmn.data.variable.DmnVariableDefaultObject;
import com.zenvolor.dmn.data.variable.DmnVariableObject;
import com.zenvolor.dmn.run.Expression;
import com.zenvolor.dmn.run.Session;

import java.util.Arrays;
import java.util.List;

@JsonTypeName("any")
public class DmnAnyObject extends DmnAbstractObject {
	
	private String value = "undefined";

	/**
	 * Answers TRUE without looking at the argument, so even a null argument matches.
	 */
	@Override
	public DmnLogical matches(DmnObject anotherObject) {
		return DmnBoolean.TRUE;
	}

	@Override
	public List<DmnObject> asEntireEvaluationResult() {
		return Arrays.asList();
	}

	@Override
	public boolean isIndefinite() {
		return true;
	}

    @Override
    public boolean isAny() {
        return true;
    }

    @Override
	public boolean isNull() {
		return false;
	}
	
	/**
	 * Wraps this wildcard as the single alternative of a default variable object.
	 */
	@Override
	public DmnVariableObject asVariableObject() {
		return new DmnVariableDefaultObject(this);
	}
	
	/**
	 * Matching is handed back to the expression, unlike matches, which answers TRUE by itself.
	 */
	@Override
	public DmnLogical isMatchedBy(Expression expr, Session session) {
		return expr.matches(this, session);
	}
	
	@Override
	public DmnLogical isEqualTo(DmnObject other) {
		return new DmnBoolean(this.equals(other));
	}

    @Override
    public DmnObject replaceNullValuesWithNullObjects() {
        return this;
    }

    @Override
    public DmnString asDmnString() {
    	return new DmnString("<Any>");
    }

}
