/*
 * Stands for a domain with no type, and Jackson uses it when the type property is missing; it
 * reports NONE.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmNotSpecifiedExchange extends BdmDataDomainExchange  {

	@Override
	public BdmDataType getType() {
		return BdmDataType.NONE;
	}

	public BdmNotSpecifiedExchange(){}
}
