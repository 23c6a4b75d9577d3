/*
 * Holds a date domain as two plain strings, a date string and a date type, with no parsing or
 * checking.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmDateExchange extends BdmDataDomainExchange  {

	@Override
	public BdmDataType getType() {
		// Returned for every instance, whichever JSON tag created it.
		return BdmDataType.DATE;
	}

	private String dateString = null;
	private String datetype = null;

	public BdmDateExchange(){}

	public String getDatetype() {
		return datetype;
	}

	public void setDatetype(String datetype) {
		this.datetype = datetype;
	}

	public String getDateString() {
		return dateString;
	}

	public void setDateString(String dateString) {
		this.dateString = dateString;
	}
}
