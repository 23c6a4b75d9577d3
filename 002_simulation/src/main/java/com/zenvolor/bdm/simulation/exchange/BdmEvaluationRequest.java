/*
 * Carries the input values of one evaluation, while the diagram and decision ids sit in the
 * superclass. Both fromJson overloads hand this class to the superclass's generic reader. Equality
 * and the hash start from the superclass's and then add the inputs list.
 */
package com.zenvolor.bdm.simulation.exchange;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zenvolor.dmn.data.DmnInput;
import com.zenvolor.util.json.StringifiedAndEscapedJsonDeserializer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

/**
 * Evaluates one decision of one diagram on one set of inputs (JSON type "evaluation").
 */
public class BdmEvaluationRequest extends BdmAbstractRequest {

  /**
   * The inputs may arrive as a JSON string with escaped contents rather than as a nested array.
   */
  @JsonDeserialize(using = StringifiedAndEscapedJsonDeserializer.class)
  private List<DmnInput> inputs;

  /**
   * The protected constructor with no arguments lets a JSON mapper create the object before it
   * sets the fields.
   */
  protected BdmEvaluationRequest() {

  }

  public BdmEvaluationRequest(List<DmnInput> inputs, String diagramId, String decisionId) {
    super(diagramId, decisionId);
    this.inputs = inputs;
  }

  /**
   * This overload takes Jackson's JsonNode and the next one org.json's JSONObject, and both give
   * the same target class to the superclass helper.
   */
  public static BdmEvaluationRequest fromJson(JsonNode json) throws JsonProcessingException, IOException {
    return fromJson(BdmEvaluationRequest.class, json);
  }

  public static BdmEvaluationRequest fromJson(JSONObject json) throws JsonProcessingException, IOException {
    return fromJson(BdmEvaluationRequest.class, json);
  }

  public List<DmnInput> getInputs() {
    return inputs;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = super.hashCode();
    // A null list adds 0, which fits equals treating two null lists as equal.
    result = prime * result + ((inputs == null) ? 0 : inputs.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The superclass check runs first, and the getClass comparison then keeps a subclass instance
    // from equalling this one.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    BdmEvaluationRequest other = (BdmEvaluationRequest) obj;
    // Inputs are compared with List.equals, so the order counts and each DmnInput's own equals
    // decides a match.
    if (inputs == null) {
      return other.inputs == null;
    }
    return inputs.equals(other.inputs);
  }

}
