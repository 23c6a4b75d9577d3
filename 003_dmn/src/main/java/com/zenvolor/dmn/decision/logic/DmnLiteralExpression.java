/*
 * Literal-expression logic: a DmnExpression text plus an expression-language string, with FEEL as
 * the default that setDefaultExpressionLanguage applies. Its type comes from the expression, or
 * from a definition typed NONE when there is no text; that type is copied and cached. The id is
 * fixed when the cache is built, while the name and unique name are refreshed on every call.
 */
package com.zenvolor.dmn.decision.logic;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;

@JsonTypeName("literalExpression")
public class DmnLiteralExpression extends DmnDecisionLogic {

	private DmnExpression text;
	private String expressionLanguage;
	
	/**
	 * Not serialized, and nothing in this class clears it, so a later change to the text does not
	 * alter the inferred type.
	 */
	@JsonIgnore
	private DmnItemDefinition cachedExprItemDefinition; 
	public static final String EXPRESSION_LANGUAGE_FEEL = "FEEL";
	
	public DmnExpression getText() {
		return text;
	}

	public void setText(DmnExpression text) {
		this.text = text;
	}

	public String getExpressionLanguage() {
		return expressionLanguage;
	}

	public boolean isFeelExpression() {
		// Exact, case-sensitive match; a null language does not count as FEEL.
		return DmnLiteralExpression.EXPRESSION_LANGUAGE_FEEL.equals(getExpressionLanguage());
	}
	
	public void setExpressionLanguage(String expressionLanguage) {
		this.expressionLanguage = expressionLanguage;
	}
	
	@Override
	public boolean isLiteralExpression() {
		return true;
	}
	
	public DmnItemDefinition inferItemDefinition() {
		if(cachedExprItemDefinition == null){
			cachedExprItemDefinition = inferExprItemDefinition().copy();
			// The id is set only when the cache is first built.
			cachedExprItemDefinition.setId(getDecision().getId());
		}
		
		// Refreshed on every call so that renaming the decision shows up in the cached type.
		cachedExprItemDefinition.setName(getDecision().getName());
		cachedExprItemDefinition.setUniqueName(getDecision().getUniqueName());

		return cachedExprItemDefinition;
	}

	@Override
	public void accept(DmnDecisionLogicVisitor visitor) {
		visitor.visitDmnLiteralExpression(this);
	}

	public void setDefaultExpressionLanguage() {
		setExpressionLanguage(DmnLiteralExpression.EXPRESSION_LANGUAGE_FEEL);
	}
	
    private DmnItemDefinition inferExprItemDefinition(){
    	
    	DmnItemDefinition result;
    	
    	// without an expression the result is not typed yet
    	if(getText() == null){
    		// Without text, an untyped definition typed NONE stands in.
    		result = new DmnItemDefinition();
    		result.setDataType(LiteralDataType.NONE);
    	} else {
    		result = getText().inferItemDefinition();
    	}

		return result;
	}

}
