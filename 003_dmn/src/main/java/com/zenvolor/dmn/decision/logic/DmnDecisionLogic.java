/*
 * Base type for a decision's logic. Jackson picks the concrete class (decision table, literal
 * expression or empty decision) from the "type" property. The owning decision is a back reference
 * and is not serialized, so setDecision must run before toJson or toJsonString() without a mapper;
 * both reach the mapper through that decision's diagram.
 */
package com.zenvolor.dmn.decision.logic;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnDiagramBuildUpException;
import com.zenvolor.dmn.Versionable;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.util.formatting.StringUtil;

import java.io.IOException;

@JsonTypeInfo(
		use = JsonTypeInfo.Id.NAME, 
		include = JsonTypeInfo.As.PROPERTY, 
		property = "type")
@JsonSubTypes({ 
	@JsonSubTypes.Type(value = DmnDecisionTable.class), 
	@JsonSubTypes.Type(value = DmnLiteralExpression.class), 
	@JsonSubTypes.Type(value = DmnEmptyDecision.class) 
	})public abstract class DmnDecisionLogic implements Versionable {

	@JsonBackReference
	protected DmnDefaultDecision decision;

	private String version = "1.0";

	public static DmnDecisionLogic fromString(String decisionLogicJsonAsString, DmnDiagram dmnDiagram) {
		try {
			// Parses with the diagram's own mapper, so that mapper's settings and subtype
			// registrations apply.
			return dmnDiagram.fromString(DmnDecisionLogic.class, decisionLogicJsonAsString);
		} catch (IOException e) {
			// An IOException from parsing is rethrown as a DmnDiagramBuildUpException.
			throw new DmnDiagramBuildUpException(e);
		}
	}

	// Method to be overwritten by subclasses for resolving dependencies between
	// column/rule-based DMN artifacts
	public void resolveColumnBasedDependencies() {}

	public static final String CURRENT_VERSION = "1.0";
	
	public String getVersion(){
		// a missing version is reported as the current version
		if(StringUtil.isNullOrWhitespace(this.version)){
			return CURRENT_VERSION;
		}
		return this.version;
	}
	
	public void setVersion(String version){
		this.version = version;
	}
	
	public void setLatestVersion(){
		this.version = CURRENT_VERSION;
	}
	
	public DmnDefaultDecision getDecision() {
		return decision;
	}

	public void setDecision(DmnDefaultDecision dmnDecision) {
		this.decision = dmnDecision;
	}
	private ObjectMapper getMapper(){
		return getDecision().getDiagram().getMapper();
	}
	public JsonNode toJson() {
		return getMapper().valueToTree(this);
	}

	public String toJsonString() throws JsonProcessingException {
		return toJsonString(getMapper());
	}

	// This variant needs no owning decision, because the caller supplies the mapper.
	public String toJsonString(ObjectMapper mapper) throws JsonProcessingException {
		return mapper.writeValueAsString(this);
	}

	// Each subclass overrides only its own type test; all others stay false.
	public boolean isDecisionTable() {
		return false;
	}

	public boolean isLiteralExpression() {
		return false;
	}

	public boolean isEmptyDecision() {
		return false;
	}

	public abstract void accept(DmnDecisionLogicVisitor visitor);

}
