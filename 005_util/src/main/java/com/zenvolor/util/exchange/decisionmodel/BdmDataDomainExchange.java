/*
 * Base for every data domain exchange object that Jackson reads and writes polymorphically. The
 * "type" property in the JSON picks the subclass by its registered name. A JSON object without
 * that property becomes a BdmNotSpecifiedExchange. Each subclass reports its own BdmDataType and
 * shares the ignoreCase flag held here. The glossary link methods are hooks whose defaults report
 * no links, change nothing and return null.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenvolor.util.exchange.decisionmodel.complex.BdmComplexExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalDefaultExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalEnumerationExchange;
import com.zenvolor.util.exchange.decisionmodel.external.BdmExternalHierarchyExchange;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.util.List;
import java.util.Map;

@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME,
		include = JsonTypeInfo.As.PROPERTY,
		property = "type",
		defaultImpl = BdmNotSpecifiedExchange.class)
@JsonSubTypes({
	@JsonSubTypes.Type(value = BdmBooleanExchange.class, name = BdmDataTypeConstants.BOOLEAN_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmNumberExchange.class, name = BdmDataTypeConstants.NUMBER_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmStringExchange.class, name = BdmDataTypeConstants.STRING_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmComplexExchange.class, name = BdmDataTypeConstants.COMPLEX_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmNotSpecifiedExchange.class, name = BdmDataTypeConstants.NONE_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmEnumerationExchange.class, name = BdmDataTypeConstants.ENUM_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmExternalEnumerationExchange.class, name = BdmDataTypeConstants.EXTERNAL_ENUM_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmHierarchyExchange.class, name = BdmDataTypeConstants.HIERARCHY_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmExternalHierarchyExchange.class, name = BdmDataTypeConstants.EXTERNAL_HIERARCHY_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmDateExchange.class, name = BdmDataTypeConstants.DATE_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmDateExchange.class, name = BdmDataTypeConstants.TIME_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmDateExchange.class, name = BdmDataTypeConstants.DATETIME_TYPE_STRING),
	@JsonSubTypes.Type(value = BdmExternalDefaultExchange.class, name = BdmDataTypeConstants.EXTERNAL_TYPE_STRING)})
@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class BdmDataDomainExchange extends AbstractExchangeObject {
		
	// Each subclass returns a fixed constant, which links the object back to its entry in
	// BdmDataType.
	public abstract BdmDataType getType();
	
	// A Boolean rather than a boolean, so it stays null when the JSON does not set it and an unset
	// flag stays distinct from an explicit false.
	private Boolean ignoreCase = null;
	
	public Boolean getIgnoreCase() {
		return ignoreCase;
	}
	
	public void setIgnoreCase(Boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}
	
	public boolean mayContainGlossaryLinks() {
		return false;
	}
	
	public void replaceGlossaryLinks(Map<String, String> glossaryItemsOldIdToNewIdMapping) {
		// do nothing here, but have different implementations in different subclasses
	}
	
	// Returns null rather than an empty list, so callers must check for null before iterating.
	public List<String> getAllLinkedGlossaryItemIds() {
		// do nothing here, but have different implementations in different subclasses
		return null;
	}
}
