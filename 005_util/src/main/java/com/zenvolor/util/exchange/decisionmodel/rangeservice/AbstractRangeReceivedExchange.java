/*
 * Base class for range data received from a range service. Jackson picks the concrete class from
 * the "type" property, reading "enumeration" as an enumeration range and "hierarchy" as a
 * hierarchy range.
 */
package com.zenvolor.util.exchange.decisionmodel.rangeservice;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvolor.util.exchange.decisionmodel.BdmDataType;
import com.zenvolor.util.json.AbstractExchangeObject;

// content without a "type" property is read as a hierarchy range
@JsonTypeInfo(
    	use = JsonTypeInfo.Id.NAME, 
    	include = JsonTypeInfo.As.PROPERTY, 
       	property = "type",
       	defaultImpl=HierarchyRangeReceivedExchange.class
	)
@JsonSubTypes({ 
        @JsonSubTypes.Type(value = EnumRangeReceivedExchange.class, name = "enumeration"),
        @JsonSubTypes.Type(value = HierarchyRangeReceivedExchange.class, name = "hierarchy")
        
	})
abstract public class AbstractRangeReceivedExchange extends AbstractExchangeObject {
	
	// The returned BdmDataType is separate from the JSON type names above; for example, the
	// "enumeration" subtype returns ENUM.
	public abstract BdmDataType getType();

}
