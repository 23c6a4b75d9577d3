package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmEnumerationExchange extends BdmDataDomainExchange {

	@Override
	public BdmDataType getType() {
		return BdmDataType.ENUM;
	}
	
	@JsonIgnore
	protected final String PARAM_ENUM_ITEMS = "enumItems";
	
	@JsonIgnore
	private static final String PARAM_TITLE = "title";
	@JsonIgnore
	private static final String PARAM_ID = "id";
	
	@JsonIgnore
	protected List<BdmEnumerationItemExchange> enumItems = null;

	/**
	 * Errors are logged rather than thrown, so bad input leaves a partial or empty list.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BdmEnumerationExchange.class);
	
	public BdmEnumerationExchange(){}
	
	@JsonProperty(PARAM_ENUM_ITEMS)
	public List<BdmEnumerationItemExchange> getEnumItems() {
		return enumItems;
	}

	@SuppressWarnings("unchecked")
	@JsonProperty(PARAM_ENUM_ITEMS)
	public void setEnumItems(Object enumItems) {
		// The list is reset on every call, so a non-list or empty input leaves an empty list, not
		// null.
		this.enumItems = new ArrayList<BdmEnumerationItemExchange>();
		if( enumItems instanceof List == false){
			return;
		}
		List<Object> enumItemList = (List<Object>)enumItems;
		
		if (enumItemList.isEmpty()){
			return;
		}
		
		// Items are added in input order. An entry of an unknown kind stops reading, and the items
		// read before it are kept.
		try {
			for (Object listValue : enumItemList) {
				// Entries may already be typed items, plain legacy strings, or maps with title and
				// id.
				if (listValue instanceof BdmEnumerationItemExchange) {
					this.enumItems.add((BdmEnumerationItemExchange) listValue);
				} else if (listValue instanceof String) {
					//handle old deprecated style - entries existed just of strings, ids were generated from that.
					BdmEnumerationItemExchange enumItem = generateIdPair((String) listValue);
					this.enumItems.add(enumItem);
				} else if (listValue instanceof Map){
					//Handle new style - entries have title and id
					BdmEnumerationItemExchange enumItem = BdmEnumerationItemExchange.fromMap(
							BdmEnumerationItemExchange.class, (Map<String, Object>)listValue);
					this.enumItems.add(enumItem);
				} else {
					// A null entry fails no instanceof check and reaches this line, and its
					// toString() call throws a NullPointerException that is not caught.
					LOGGER.error("Cannot read entry for enumeration: " + listValue.toString());
					return;
				}
			}
		} catch (IllegalArgumentException e) {
			// Only IllegalArgumentException is caught here, and any items added before the failure
			// stay in the list.
			LOGGER.error("Cannot read entry for enumeration: " + e);
		}
	}

	/**
	 * In the old version the 'enumItems' section was of string array type and the values were used for ID & title both.
	 * For the compatible mode with the old format, this method constructs a "title"-"id" map, using the same string value for both properties.
	 */
	private BdmEnumerationItemExchange generateIdPair(String listValue) {
		// Example: the legacy entry "High" becomes an item with title "High" and id "High".
		BdmEnumerationItemExchange enumItem = new BdmEnumerationItemExchange();
		enumItem.setTitle(listValue);
		enumItem.setId(listValue);
		return enumItem;
	}
	
}
