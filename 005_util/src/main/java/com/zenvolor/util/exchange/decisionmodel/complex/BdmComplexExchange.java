/*
 * Describes a complex data domain as a list of relations, some of which point at glossary items.
 * Relations are added one at a time or set as a whole list. The glossary methods filter that list
 * by relation type: one rewrites glossary values through an old-to-new id mapping, and another
 * collects the item ids those values link to. The list starts empty and is iterated directly, so
 * it should not be set to null.
 */
package com.zenvolor.util.exchange.decisionmodel.complex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.exchange.decisionmodel.BdmDataDomainExchange;
import com.zenvolor.util.exchange.decisionmodel.BdmDataType;
import com.zenvolor.util.formatting.GlossaryLinkUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BdmComplexExchange extends BdmDataDomainExchange {
	
	private List<BdmComplexRelationExchange> relations = new ArrayList<BdmComplexRelationExchange>();

	@Override
	public BdmDataType getType() {
		return BdmDataType.COMPLEX;
	}

	public List<BdmComplexRelationExchange> getRelations() {
		return relations;
	}

	public void setRelations(List<BdmComplexRelationExchange> relations) {
		this.relations = relations;
	}
	
	
	/**
	 * Returns a new list holding only the glossary relations, in their stored order; adding to it
	 * or removing from it leaves the stored list unchanged.
	 */
	public List<BdmComplexRelationExchange> getGlossaryRelations() {
		List<BdmComplexRelationExchange> relations = new ArrayList<BdmComplexRelationExchange>();
		
		for (BdmComplexRelationExchange relation : getRelations()) {
			if (relation.isGlossaryType()) {
				relations.add(relation);
			}
		}
		
		return relations;
	}

	@Override
	public boolean mayContainGlossaryLinks() {
		return true;
	}

	@Override
	public void replaceGlossaryLinks(Map<String, String> glossaryItemsOldIdToNewIdMapping) {
		
		//replace gitem-ids with current ones
		for (BdmComplexRelationExchange relation : relations) {
			if (relation.isGlossaryType()) {
				// Assigning through setValue means a mapped id that lacks a link is wrapped as a
				// glossary link again.
				relation.setValue(GlossaryLinkUtil.replaceIdWithMapping(relation.getValue().toString(), glossaryItemsOldIdToNewIdMapping, true));
			}
		}
	}
	
	public void addRelation(BdmComplexRelationExchange bdmComplexRelationExchange) {
		// A null relation is dropped without error.
		if (bdmComplexRelationExchange == null) {
			return;
		}
		this.relations.add(bdmComplexRelationExchange);
	}
	
	@Override
	public List<String> getAllLinkedGlossaryItemIds() {
		List<String> itemIds = new ArrayList<>();
		
		for (BdmComplexRelationExchange relation : getGlossaryRelations()) {
			String gitemId = relation.getValue().toString();
			// A value without a glossary link, such as a whitespace-only one that setValue stored
			// as it was, is added as its raw text.
			if (GlossaryLinkUtil.containsGlossaryLink(gitemId)) {
				gitemId = GlossaryLinkUtil.getFirstLinkedGlossaryItemId(gitemId);
			}
			itemIds.add(gitemId);
		}
		
		return itemIds;
	}



}
