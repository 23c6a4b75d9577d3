/*
 * Accessors shared by the external domain kinds: the providing service's id and name, and an
 * ignore-case flag.
 */
package com.zenvolor.util.exchange.decisionmodel.external;

public interface BdmExternalExchange {

	public String getServiceId();
	public void setServiceId(String serviceId);
	
	public String getServiceName();
	public void setServiceName(String name);

	public Boolean getIgnoreCase();
	public void setIgnoreCase(Boolean ignoreCase);


}
