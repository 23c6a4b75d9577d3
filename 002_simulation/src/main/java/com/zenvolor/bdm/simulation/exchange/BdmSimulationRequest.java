/*
 * Evaluation request with one extra flag, partialEval, read along with the other fields from JSON;
 * the flag also takes part in equality and hashing.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvolor.dmn.data.DmnInput;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class BdmSimulationRequest extends BdmEvaluationRequest {

    protected boolean partialEval;

    protected BdmSimulationRequest() {

    }

    /**
     * Inputs, diagram id and decision id go to the BdmEvaluationRequest constructor; only the flag
     * is kept here.
     */
    public BdmSimulationRequest(List<DmnInput> inputs, String diagramId, String decisionId, boolean partialEval) {
        super(inputs, diagramId, decisionId);
        this.partialEval = partialEval;
    }

    public static BdmSimulationRequest fromJson(JsonNode json) throws JsonProcessingException, IOException {
        return fromJson(BdmSimulationRequest.class, json);
    }

    public static BdmSimulationRequest fromJson(JSONObject json) throws JsonProcessingException, IOException {
        return fromJson(BdmSimulationRequest.class, json);
    }

    public boolean isPartialEval() {
        return partialEval;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses the Boolean.hashCode constants, 1231 for true and 1237 for false, so two requests
        // differing only in the flag hash differently.
        result = prime * result + (partialEval ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        BdmSimulationRequest other = (BdmSimulationRequest) obj;
        // Checked after super.equals, so the flag only decides equality between requests whose
        // inherited fields already match.
        if (partialEval != other.partialEval)
            return false;
        return true;
    }

}
