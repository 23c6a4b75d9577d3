/*
 * Jackson binding for a JSON object whose "objectDescribe" member maps to an SFsobject; unknown
 * members are ignored during deserialization.
 */
package com.zenretor.product.integration.salesforce.api.datatransfer.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class SFsobjectWrapper {
	
	@JsonProperty("objectDescribe")
	private SFsobject SFsobject;

	public SFsobject getSFsobject() {
		return SFsobject;
	}

	public void setSFsobject(SFsobject sFsobject) {
		this.SFsobject = sFsobject;
	}

}
