/*
 * Holds a hierarchy domain as a list of root nodes, each of which can nest children of the same
 * node type.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmHierarchyExchange extends BdmDataDomainExchange  {

	@Override
	public BdmDataType getType() {
		return BdmDataType.HIERARCHY;
	}

	/**
	 * Null until set, and the setter stores the given list itself.
	 */
	private List<BdmHierarchyItemsExchange> hierarchyItems = null;

	public BdmHierarchyExchange(){}

	public List<BdmHierarchyItemsExchange> getHierarchyItems() {
		return hierarchyItems;
	}

	public void setHierarchyItems(List<BdmHierarchyItemsExchange> hierarchyItems) {
		this.hierarchyItems = hierarchyItems ;
	}
}
