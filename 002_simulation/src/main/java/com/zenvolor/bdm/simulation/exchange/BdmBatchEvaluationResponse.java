/*
 * Collects one evaluation response per batch item, appended in order through addSingleResponse.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.zenvolor.util.json.AbstractExchangeObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BdmBatchEvaluationResponse extends AbstractExchangeObject {

    private List<BdmEvaluationResponse> responseItems;

    /**
     * Starts with an empty list so addSingleResponse can append right away.
     */
    public BdmBatchEvaluationResponse() {
        responseItems = new ArrayList<BdmEvaluationResponse>();
    }

    /**
     * @return the responseItems
     */
    public List<BdmEvaluationResponse> getResponseItems() {
        return responseItems;
    }

    /**
     * @param responseItems the responseItems to set
     */
    public BdmBatchEvaluationResponse(List<BdmEvaluationResponse> responseItems) {
        // Keeps the caller's list as is; a null list here makes later addSingleResponse calls
        // throw NullPointerException.
        this.responseItems = responseItems;
    }

    public static BdmBatchEvaluationResponse fromJson(JsonNode data) throws JsonProcessingException, IOException {
        return AbstractExchangeObject.fromJson(BdmBatchEvaluationResponse.class, data);
    }

    /**
     * Accepts a BdmSimulationResponse, which fits the list because it extends
     * BdmEvaluationResponse.
     */
    public void addSingleResponse(BdmSimulationResponse singleResponse) {
        responseItems.add(singleResponse);
    }

}
