/*
 * Evaluation response that also carries the decision traces of the run; fromValidResult fills
 * outputs and traces, fromError fills only the message.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.run.DecisionTrace;
import com.zenvolor.util.json.AbstractExchangeObject;
import com.zenvolor.util.json.StringifiedAndEscapedJsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BdmSimulationResponse extends BdmEvaluationResponse {

    @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
    private List<DecisionTrace> traces;

    public BdmSimulationResponse() {
    }

    /**
     * Private, so apart from the no-argument constructor and fromJson, instances come only from
     * the two factories.
     */
    private BdmSimulationResponse(List<DmnObject> outputValues, List<DecisionTrace> traces, String errorMsg) {
        super(outputValues, errorMsg);
        this.traces = traces;
    }

    /**
     * @return the traces
     */
    public List<DecisionTrace> getTraces() {
        return traces;
    }

    public static BdmSimulationResponse fromJson(JsonNode data) throws JsonProcessingException, IOException {
        return AbstractExchangeObject.fromJson(BdmSimulationResponse.class, data);
    }

    public static BdmSimulationResponse fromValidResult(List<DmnObject> outputValues, Collection<DecisionTrace> traces) {
        // Both collections are copied into new lists, so any Collection of traces becomes a list
        // in its iteration order; a null argument throws NullPointerException.
        return new BdmSimulationResponse(new ArrayList<>(outputValues), new ArrayList<>(traces), null);
    }

    public static BdmSimulationResponse fromError(String errorMsg) {
        // Outputs and traces both stay null, so callers tell an error apart by the null lists or
        // the message.
        return new BdmSimulationResponse(null, null, errorMsg);
    }

}
