/*
 * Describes a data domain served by an external service, identified by a service id and name, with
 * the fixed type EXTERNAL.
 */
package com.zenvolor.util.exchange.decisionmodel.external;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvolor.util.exchange.decisionmodel.BdmDataDomainExchange;
import com.zenvolor.util.exchange.decisionmodel.BdmDataType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmExternalDefaultExchange extends BdmDataDomainExchange implements BdmExternalExchange {
	
	private String serviceId = null;
	private String serviceName = null;
	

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
	 * Lets incoming JSON supply the service name under "name"; it is private, so it is not public
	 * API and exists for Jackson's annotation-driven binding.
	 */
	@JsonProperty("name")
	private void setName(String name) {
		this.serviceName = name;
	}
	
	@Override
	public BdmDataType getType() {
		return BdmDataType.EXTERNAL;
	}


	
}
