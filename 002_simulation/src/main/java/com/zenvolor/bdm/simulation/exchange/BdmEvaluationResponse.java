/*
 * Outcome of evaluating a decision: either a list of output values or an error message, built
 * through fromValidResult or fromError with the other field left null.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.util.json.StringifiedAndEscapedJsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BdmEvaluationResponse extends AbstractExchangeObject {

    @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
    private List<DmnObject> outputValue;

    private String errorMsg;

    public BdmEvaluationResponse() {
    }

    /**
     * Protected so subclasses such as BdmSimulationResponse can pass both fields up.
     */
    protected BdmEvaluationResponse(List<DmnObject> outputValues, String errorMsg) {
        this.outputValue = outputValues;
        this.errorMsg = errorMsg;
    }

    /**
     * @return the outputValue
     */
    public List<DmnObject> getOutputValue() {
        return outputValue;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public static BdmEvaluationResponse fromJson(JsonNode data) throws JsonProcessingException, IOException {
        return AbstractExchangeObject.fromJson(BdmEvaluationResponse.class, data);
    }

    public static BdmEvaluationResponse fromValidResult(List<DmnObject> outputValues) {
        // Copies the outputs into a new list, so later changes to the caller's list do not reach
        // the response; a null list throws NullPointerException here, while an empty one gives an
        // empty response with no error.
        return new BdmEvaluationResponse(new ArrayList<>(outputValues), null);
    }

    public static BdmEvaluationResponse fromError(String errorMsg) {
        return new BdmEvaluationResponse(null, errorMsg);
    }

}
