/*
 * Base type for requests read from JSON; the "type" property selects the concrete subclass,
 * "evaluation", "batchEvaluation" or "simulation", and an object without it is read as a
 * BdmSimulationRequest. Shared fields identify the diagram, decision and revision and carry the
 * decision requirements graph. Equality and hashing look only at the decision and diagram ids.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.io.IOException;

import org.json.JSONObject;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = BdmSimulationRequest.class)
@JsonSubTypes(value = { @JsonSubTypes.Type(value = BdmEvaluationRequest.class, name = "evaluation"), @JsonSubTypes.Type(value = BdmBatchEvaluationRequest.class, name = "batchEvaluation"),
        @JsonSubTypes.Type(value = BdmSimulationRequest.class, name = "simulation") })
public class BdmAbstractRequest extends AbstractExchangeObject {

    private String decisionId;
    private String diagramId;
    private String revisionId;
    // Neither constructor fills the graph; it is set through its setter or stays null.
    private DmnDecisionRequirementsGraph decisionRequirementsGraph;

    protected BdmAbstractRequest() {

    }

    protected BdmAbstractRequest(String diagramId, String decisionId) {
        this.diagramId = diagramId;
        this.decisionId = decisionId;
    }

    // Reading through the base class lets the type property choose the subclass returned, so
    // "batchEvaluation" yields a BdmBatchEvaluationRequest.
    public static BdmAbstractRequest fromJson(JsonNode json) throws JsonProcessingException, IOException {
        return fromJson(BdmAbstractRequest.class, json);
    }

    public static BdmAbstractRequest fromJson(JSONObject json) throws JsonProcessingException, IOException {
        return fromJson(BdmAbstractRequest.class, json);
    }

    public String getDecisionId() {
        return decisionId;
    }

    public DmnDecisionRequirementsGraph getDecisionRequirementsGraph() {
        return decisionRequirementsGraph;
    }

    public void setDecisionRequirementsGraph(DmnDecisionRequirementsGraph decisionRequirementsGraph) {
        this.decisionRequirementsGraph = decisionRequirementsGraph;
    }

    public String getDiagramId() {
        return diagramId;
    }

    public void setDiagramId(String diagramId) {
        this.diagramId = diagramId;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String revisionId) {
        this.revisionId = revisionId;
    }

    @Override
    public int hashCode() {
        // Only decisionId and diagramId feed the hash, matching the fields equals compares;
        // revisionId and the graph do not.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((decisionId == null) ? 0 : decisionId.hashCode());
        result = prime * result + ((diagramId == null) ? 0 : diagramId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass check runs before the class check, and a different runtime class is never
        // equal even with the same ids.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BdmAbstractRequest other = (BdmAbstractRequest) obj;
        if (decisionId == null) {
            if (other.decisionId != null)
                return false;
        }
        else if (!decisionId.equals(other.decisionId))
            return false;
        if (diagramId == null) {
            if (other.diagramId != null)
                return false;
        }
        else if (!diagramId.equals(other.diagramId))
            return false;
        return true;
    }

    // Exact class comparison: a BdmSimulationRequest returns false from isEvaluation although it
    // extends BdmEvaluationRequest, so at most one of these three checks is true.
    public boolean isSimulation() {
        return this.getClass().equals(BdmSimulationRequest.class);
    }

    public boolean isEvaluation() {
        return this.getClass().equals(BdmEvaluationRequest.class);
    }

    public boolean isBatchEvaluation() {
        return this.getClass().equals(BdmBatchEvaluationRequest.class);
    }

}
