/*
 * Holds the input for a verification request: a decision requirements graph plus the diagram id
 * and shape id that identify the target within it. It is a plain bean, so each field stays null
 * until its setter is called.
 */
package com.zenvolor.dmn.exchange;

import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.util.json.AbstractExchangeObject;

public class VerificationServiceRequestExchange extends AbstractExchangeObject {

	private DmnDecisionRequirementsGraph graph;
	private String diagramId;
	private String shapeId;
	
	public VerificationServiceRequestExchange() {
		super();
	}
	
	public DmnDecisionRequirementsGraph getGraph() {
		return graph;
	}

	public String getDiagramId() {
		return diagramId;
	}

	public String getShapeId() {
		return shapeId;
	}

	public void setGraph(DmnDecisionRequirementsGraph graph) {
		this.graph = graph;
	}

	public void setDiagramId(String diagramId) {
		this.diagramId = diagramId;
	}

	public void setShapeId(String shapeId) {
		this.shapeId = shapeId;
	}

}
