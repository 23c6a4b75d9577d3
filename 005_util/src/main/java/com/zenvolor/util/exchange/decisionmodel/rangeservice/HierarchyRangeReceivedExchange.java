/*
 * Received hierarchy range that holds the top-level nodes of the tree, each carrying its own
 * children.
 */
package com.zenvolor.util.exchange.decisionmodel.rangeservice;

import com.zenvolor.util.exchange.decisionmodel.BdmDataType;

import java.util.ArrayList;
import java.util.List;

public class HierarchyRangeReceivedExchange extends AbstractRangeReceivedExchange {
	
	/**
	 * Null until addHierarchyItem or setHierarchyItems is called, so readers must allow for a
	 * missing list.
	 */
	public List<HierarchyItemRangeReceivedExchange> hierarchyItems;
	
	@Override
	public BdmDataType getType() {
		return BdmDataType.HIERARCHY;
	}

	public List<HierarchyItemRangeReceivedExchange> getHierarchyItems() {
		return hierarchyItems;
	}

	public void setHierarchyItems(
			List<HierarchyItemRangeReceivedExchange> hierarchyItems) {
		this.hierarchyItems = hierarchyItems;
	}
	
	public void addHierarchyItem(HierarchyItemRangeReceivedExchange hierarchyItemRangeExchange) {
		// Null items are ignored, and the list is created lazily on the first non-null addition.
		if (hierarchyItemRangeExchange == null) return;
		
		if (hierarchyItems == null) {
			hierarchyItems = new ArrayList<>();
		}
		hierarchyItems.add(hierarchyItemRangeExchange);
	}
	
	


}
