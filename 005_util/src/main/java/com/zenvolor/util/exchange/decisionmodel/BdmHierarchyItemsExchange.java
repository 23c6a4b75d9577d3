/*
 * One node of a hierarchy tree, with an id, a title and a child list of the same type, so a tree
 * of any depth nests recursively.
 */
package com.zenvolor.util.exchange.decisionmodel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class BdmHierarchyItemsExchange extends AbstractExchangeObject {

	/**
	 * The field is nodeid but the accessors are getNodeId and setNodeId, so Jackson reads and
	 * writes this property as nodeId.
	 */
	private String nodeid = null;
	private String title = null;
	private List<BdmHierarchyItemsExchange> children =null;

	public BdmHierarchyItemsExchange(){}

	public BdmHierarchyItemsExchange(String id, String title){
		this.nodeid = id;
		this.title = title;
	}

	public String getNodeId() {
		return nodeid;
	}

	public void setNodeId(String nodeId) {
		this.nodeid = nodeId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<BdmHierarchyItemsExchange> getChildren() {
		return children;
	}

	public void setChildren(List<BdmHierarchyItemsExchange> children) {
		this.children = children;
	}
}
