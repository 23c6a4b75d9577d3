/*
 * Batch request holding several input sets for one decision; each RequestItem wraps one list of
 * DmnInput. Two batch requests are equal only if the base ids match and their item lists are equal
 * in order.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zenvolor.dmn.data.DmnInput;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.util.json.StringifiedAndEscapedJsonDeserializer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class BdmBatchEvaluationRequest extends BdmAbstractRequest {

    public static class RequestItem extends AbstractExchangeObject {
        /**
         * Read through StringifiedAndEscapedJsonDeserializer, as is requestItems below.
         */
        @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
        public List<DmnInput> inputs;

        public RequestItem() {
        }

        public RequestItem(List<DmnInput> inputs) {
            this.inputs = inputs;
        }

    }

    @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
    private List<RequestItem> requestItems;

    protected BdmBatchEvaluationRequest() {

    }

    /**
     * Stores the given list itself, so later changes to it by the caller show in the request.
     */
    public BdmBatchEvaluationRequest(List<RequestItem> inputItem, String diagramId, String decisionId) {
        super(diagramId, decisionId);
        this.requestItems = inputItem;
    }

    public static BdmBatchEvaluationRequest fromJson(JsonNode json) throws JsonProcessingException, IOException {
        return fromJson(BdmBatchEvaluationRequest.class, json);
    }

    public static BdmBatchEvaluationRequest fromJson(JSONObject json) throws JsonProcessingException, IOException {
        return fromJson(BdmBatchEvaluationRequest.class, json);
    }

    public List<RequestItem> getRequestItems() {
        return requestItems;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Extends the base hash with the item list, so the items take part in hashing as they do
        // in equals.
        result = prime * result + ((requestItems == null) ? 0 : requestItems.hashCode());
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
        BdmBatchEvaluationRequest other = (BdmBatchEvaluationRequest) obj;
        // List equality compares items in order using the equals RequestItem inherits, since it
        // defines none itself.
        if (this.requestItems == null) {
            if (other.requestItems != null)
                return false;
        }
        else if (!requestItems.equals(other.requestItems))
            return false;
        return true;

    }

}
