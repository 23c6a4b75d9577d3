/*
 * Holds at most one structure item per concrete item class: addItem keys by runtime class, so a
 * second item of the same class replaces the first. The typed getters return null when no item of
 * that kind was added, which the has methods test; getItems and setItems expose and swap the live
 * map.
 */
package com.zenvolor.dmn.structure;

import java.util.HashMap;
import java.util.Map;

public class DmnStructureInformation {

	private Map<Class<? extends DmnStructureItem>, DmnStructureItem> items = new HashMap<>();

	public Map<Class<? extends DmnStructureItem>, DmnStructureItem> getItems() {
		return items;
	}

	public void setItems(Map<Class<? extends DmnStructureItem>, DmnStructureItem> items) {
		this.items = items;
	}

	public void addItem(DmnStructureItem item) {
		getItems().put(item.getClass(), item);
	}

	public DmnStructureItem getStringInputClauseItem() {
		return items.get(ContainsStringInputClause.class);
	}

	public boolean hasStringInputClauseItem() {
		return getStringInputClauseItem() != null;
	}

	public DmnStructureItem getListInputClauseItem() {
		return items.get(ContainsListInputClause.class);
	}

	public boolean hasListInputClauseItem() {
		return getListInputClauseItem() != null;
	}

	public DmnStructureItem getFunctionCallInputClauseItem() {
		return items.get(ContainsFunctionCallInputClause.class);
	}

	public boolean hasFunctionCallInputClauseItem() {
		return getFunctionCallInputClauseItem() != null;
	}

	public boolean hasRequirementUnavailableItem() {
		return getRequirementUnavailableItem() != null;
	}

	public DmnStructureItem getRequirementUnavailableItem() {
		return items.get(RequirementNotAvailable.class);
	}
}
