/*
 * Carries a complex data type and its enriched relations as a JSON exchange object that ignores
 * unknown properties.
 */
package com.zenvolor.util.exchange.decisionmodel.complex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.exchange.decisionmodel.BdmDataType;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmComplexEnrichedExchange extends AbstractExchangeObject {
	
	/**
	 * Starts as null, unlike the empty list in BdmComplexExchange, so readers must handle a
	 * missing list.
	 */
	private List<BdmComplexRelationEnrichedExchange> relations = null;
	/**
	 * Fixed to the COMPLEX name as a string, and no setter here changes it.
	 */
	private String type = BdmDataType.COMPLEX.toString();
	
	public String getType() {
		return type;
	}
	public List<BdmComplexRelationEnrichedExchange> getRelations() {
		return relations;
	}
	public void setRelations(List<BdmComplexRelationEnrichedExchange> relations) {
		this.relations = relations;
	}
	

}
