/*
 * Base for temporal conditions with one operand. Each constructor wraps the operand in a Value and
 * fixes its display text once. getStringRepresentation returns that text unless a clause reference
 * is set.
 */
package com.zenvolor.dmn.functions.temporal;

import com.zenvolor.dmn.DmnClause;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.utils.BaseLocalUtil;

import org.joda.time.ReadablePartial;

public abstract class TemporalValueFunction extends TemporalFunction {

	protected final String stringRepresentation;
	
	private DmnClause reference = null;

	public TemporalValueFunction(Value<ReadablePartial> instant) {
		super(instant);
		this.stringRepresentation = BaseLocalUtil.getStringRepresentation(instant);
	}
	
	public TemporalValueFunction(ReadablePartial instant) {
		super(new Value<>(instant));
		this.stringRepresentation = BaseLocalUtil.getStringRepresentation(instant);
	}
	
	public TemporalValueFunction(DmnItemDefinition reference) {
		super(new Value<>(reference));
		// For an item-definition operand, the text is its name, so reference must be non-null
		// here.
		this.stringRepresentation = reference.getName();
	}
	
	public String getStringRepresentation() {
		// A non-null reference takes precedence, giving its asText in place of the cached text.
		return reference != null ? reference.asText() :stringRepresentation;
	}
	
}
