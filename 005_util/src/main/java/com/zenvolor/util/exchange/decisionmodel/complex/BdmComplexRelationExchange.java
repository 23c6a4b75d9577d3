/*
 * Carries one relation of a complex decision-model item for JSON exchange: a title, a relation
 * type, a value, an id and a list flag, with unknown JSON properties ignored. When the type is
 * "glossary", setValue turns a non-blank value into a glossary link, so the type has to be set
 * before the value for that conversion to apply.
 */
package com.zenvolor.util.exchange.decisionmodel.complex;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvolor.util.formatting.GlossaryLinkUtil;
import com.zenvolor.util.formatting.StringUtil;
import com.zenvolor.util.json.AbstractExchangeObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmComplexRelationExchange extends AbstractExchangeObject {
	
	private String title = null;
	private String relationType  = null;
	
	private Object value = null;
	private Integer relationId = null;
	private boolean isList = false;
	
	@JsonIgnore
	public static final String RELATION_TYPE_GLOSSARY = "glossary";
	public static final String RELATION_TYPE_LOCAL = "local";
	
	public BdmComplexRelationExchange() {
		super();
	}
	
	public BdmComplexRelationExchange(String title, String relationType, Object value, Integer relationId, boolean isList) {
		super();
		this.title = title;
		this.relationType = relationType;
		// The type is assigned before setValue runs, so a glossary relation built here always gets
		// its value converted to a link.
		this.setValue(value);
		this.relationId = relationId;
		this.isList = isList;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getRelationType() {
		return relationType;
	}
	public void setRelationType(String relationType) {
		this.relationType = relationType;
	}
	public Object getValue() {
		return value;
	}
	/**
	 * A null value is stored as null.
	 */
	@JsonProperty("value")
	public void setValue(Object relatedGItemId_obj) {
		// Only the glossary branch stores this string; other types keep the original object, so a
		// number stays a number.
		String relatedGItemId = relatedGItemId_obj == null ? null : relatedGItemId_obj.toString();
		// for glossary types: set as link to gitem
		if (relatedGItemId != null && isGlossaryType() && StringUtil.isNonWhitespace(relatedGItemId)) {
			// A value that already holds a glossary link is stored as is, so setting an existing
			// link again does not wrap it twice.
			if (!GlossaryLinkUtil.containsGlossaryLink(relatedGItemId)) {
				relatedGItemId = GlossaryLinkUtil.getGlossaryLinkFromItemId(relatedGItemId);
			}
			this.value = relatedGItemId;
		} else {
			// for other types (e.g. local)
			this.value = relatedGItemId_obj;
		}
	}
	public Integer getRelationId() {
		return relationId;
	}
	public void setRelationId(Integer relationId) {
		this.relationId = relationId;
	}
	public boolean isIsList() {
		return isList;
	}
	public void setIsList(boolean isList) {
		this.isList = isList;
	}
	
	/**
	 * Returns false when the relation type is null; the JSON field order decides whether setValue sees
	 * the type already set.
	 */
	public boolean isGlossaryType() {
		return RELATION_TYPE_GLOSSARY.equals(getRelationType());
	}

}
