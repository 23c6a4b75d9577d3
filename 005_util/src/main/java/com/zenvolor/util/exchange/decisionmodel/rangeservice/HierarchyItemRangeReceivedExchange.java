/*
 * A node of a received hierarchy range: an id, a title and child nodes of the same type, so one
 * root object carries a whole subtree.
 */
package com.zenvolor.util.exchange.decisionmodel.rangeservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HierarchyItemRangeReceivedExchange extends AbstractExchangeObject {
	
	private String id = null;
	private String title = null;
	/**
	 * Starts empty for the no-argument and two-argument constructors; the three-argument
	 * constructor replaces it with the given list, which may be null.
	 */
	private List<HierarchyItemRangeReceivedExchange> children = new ArrayList<HierarchyItemRangeReceivedExchange>();
	

	public HierarchyItemRangeReceivedExchange() { }

	public HierarchyItemRangeReceivedExchange(String id, String title) {
		this.id = id;
		this.title = title;
	}
	
	/**
	 * Example: for a node A with children B and C, where B has a child D, build bottom up by
	 * passing a list of D to B, then a list of B and C to A.
	 */
	public HierarchyItemRangeReceivedExchange(String id, String title, List<HierarchyItemRangeReceivedExchange> children) {
		this(id, title);
		this.children = children;
	}


	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public List<HierarchyItemRangeReceivedExchange> getChildren() {
		return children;
	}
	public void setChildren(List<HierarchyItemRangeReceivedExchange> children) {
		this.children = children;
	}
	
	

}
