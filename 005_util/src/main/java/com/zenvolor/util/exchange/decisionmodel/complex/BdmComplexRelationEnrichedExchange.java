/*
 * Extends a complex relation with a looked-up glossary item title and an invalid flag; every
 * constructor leaves these at null and false.
 */
package com.zenvolor.util.exchange.decisionmodel.complex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmComplexRelationEnrichedExchange extends BdmComplexRelationExchange { 
	
	private String gitemTitle = null;
	private boolean invalid = false;
	
	public BdmComplexRelationEnrichedExchange() {
		super();
	}
	
	/**
	 * The third argument is stored as the relation's value.
	 */
	public BdmComplexRelationEnrichedExchange(String title, String relationType, String relation, Integer id, boolean isList) {
		super(title, relationType, relation, id, isList);
	}
	
	/**
	 * Copies the five base fields of an existing relation. The value passes through setValue
	 * again, which leaves an existing glossary link unchanged.
	 */
	public BdmComplexRelationEnrichedExchange(BdmComplexRelationExchange initialRelation) {
		super(initialRelation.getTitle(), initialRelation.getRelationType(), initialRelation.getValue(), initialRelation.getRelationId(), initialRelation.isIsList());
	}


	public String getGitemTitle() {
		return gitemTitle;
	}
	public void setGitemTitle(String gitemTitle) {
		this.gitemTitle = gitemTitle;
	}
	public boolean isInvalid() {
		return invalid;
	}
	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

}
