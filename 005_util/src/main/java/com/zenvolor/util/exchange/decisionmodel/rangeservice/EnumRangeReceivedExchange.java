/*
 * Received enumeration range: a flat list of id and title items, grown one item at a time.
 */
package com.zenvolor.util.exchange.decisionmodel.rangeservice;

import com.zenvolor.util.exchange.decisionmodel.BdmDataType;
import com.zenvolor.util.exchange.decisionmodel.BdmEnumerationItemExchange;

import java.util.ArrayList;
import java.util.List;

public class EnumRangeReceivedExchange extends AbstractRangeReceivedExchange {
	
	/**
	 * Null until the first add call or a setEnumItems call.
	 */
	public List<BdmEnumerationItemExchange> enumItems;
	
	@Override
	public BdmDataType getType() {
		return BdmDataType.ENUM;
	}

	public List<BdmEnumerationItemExchange> getEnumItems() {
		return enumItems;
	}

	public void setEnumItems(List<BdmEnumerationItemExchange> enumItems) {
		this.enumItems = enumItems;
	}		

	public void add(BdmEnumerationItemExchange bdmEnumerationItemExchange) {
		// Null items are skipped, and the list is created on first use, so two addEnumItem calls
		// on a new object give a list of two.
		if (bdmEnumerationItemExchange == null) return;
		
		if (enumItems == null) {
			enumItems = new ArrayList<>();
		}
		enumItems.add(bdmEnumerationItemExchange);
	}
	
	public void addEnumItem(String id, String title) {
		BdmEnumerationItemExchange enumItemRangeExchange = new BdmEnumerationItemExchange(id, title);
		add(enumItemRangeExchange);
	}

}
