/*
 * Marks a domain of string values; it adds no fields and reports STRING as its type.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmStringExchange extends BdmDataDomainExchange {

	@Override
	public BdmDataType getType() {
		return BdmDataType.STRING;
	}
}
