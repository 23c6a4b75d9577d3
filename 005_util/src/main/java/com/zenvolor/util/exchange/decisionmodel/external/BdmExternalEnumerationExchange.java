/*
 * Combines an enumeration domain with the id and name of the external service it comes from, and
 * reports the type EXTERNAL_ENUM.
 */
package com.zenvolor.util.exchange.decisionmodel.external;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvolor.util.exchange.decisionmodel.BdmDataType;
import com.zenvolor.util.exchange.decisionmodel.BdmEnumerationExchange;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmExternalEnumerationExchange extends BdmEnumerationExchange implements BdmExternalExchange {
	
	private String serviceId = null;
	private String serviceName = null;
	
	@Override
	public BdmDataType getType() {
		return BdmDataType.EXTERNAL_ENUM;
	}
	
	@Override
	public String getServiceId() {
		return serviceId;
	}
	@Override
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	@Override
	public String getServiceName() {
		return serviceName;
	}
	@Override
	public void setServiceName(String name) {
		this.serviceName = name;
	}
	
	/**
	 * Maps an incoming "name" property onto serviceName, so the value can arrive either under
	 * "name" or through setServiceName.
	 */
	@JsonProperty("name")
	private void setName(String name) {
		this.serviceName = name;
	}
	
	

}
