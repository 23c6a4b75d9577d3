/*
 * Reads a decision requirements graph from a JSON text with one diagram, one number input and one
 * decision table, and checks its decision, required input, types, hit policy and rules. It then
 * writes the graph back with toJson, reads that text again and runs the same checks, so a value
 * lost or changed on the way out and back in fails the test.
 */
package com.zenvolor.dmn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenvolor.dmn.decision.DmnDecision;
import com.zenvolor.dmn.decision.DmnDefaultDecision;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.util.json.JacksonUtil;

import org.junit.jupiter.api.Test;

/**
 * Loads a decision requirements graph from its JSON, inspects it and writes it back.
 */
class DmnModelJsonTest {

  /**
   * One top-level decision "risk" reads input "age" and has a first-hit table with two rules: "<
   * 18" gives "high", and the "any" condition gives "low".
   */
  static final String RISK_MODEL = """
      { "topDiagramId": "d1",
        "diagrams": { "d1": {
          "id": "d1",
          "itemDefinitions": { "age": { "id": "age", "name": "Age", "type": "number" } },
          "allInputData": { "age": { "name": "Age", "itemDefinitionId": "age" } },
          "allInputDataForDecision": { "risk": [ "age" ] },
          "decisions": { "risk": {
            "id": "risk", "name": "Risk", "isTopLevelDecision": true,
            "decisionLogic": {
              "type": "decisionTable", "hitPolicy": "first",
              "inputClauses": [ { "id": "in1", "expression": { "expressionType": "reference", "shapeId": "age" } } ],
              "outputClauses": [ { "id": "out1", "itemDefinition": { "name": "Risk", "type": "string" } } ],
              "rules": [
                { "id": "r1",
                  "condition": [ { "expressionType": "unaryComparison", "operator": "less",
                                   "operand": { "expressionType": "simpleLiteral", "type": "number", "value": 18 } } ],
                  "conclusion": [ { "expressionType": "simpleLiteral", "type": "string", "value": "high" } ] },
                { "id": "r2",
                  "condition": [ { "expressionType": "any" } ],
                  "conclusion": [ { "expressionType": "simpleLiteral", "type": "string", "value": "low" } ] } ] } } } } } }
      """;

  @Test
  void loadsInspectsAndWritesBackTheGraph() {
    DmnDecisionRequirementsGraph graph = JacksonUtil.fromString(RISK_MODEL, DmnDecisionRequirementsGraph.class);
    assertTable(graph);

    // Reading the written form back proves that toJson keeps everything the checks look at.
    DmnDecisionRequirementsGraph reloaded = JacksonUtil.fromString(graph.toJson().toString(), DmnDecisionRequirementsGraph.class);
    assertTable(reloaded);
  }

  private static void assertTable(DmnDecisionRequirementsGraph graph) {
    DmnDiagram diagram = graph.getRootDiagram();
    // The JSON flags only "risk" as a top-level decision, so the first entry is that decision.
    DmnDecision decision = diagram.gatherTopLevelDecisions().get(0);
    assertEquals("risk", decision.getId());
    // The decision is linked to "age" through the allInputDataForDecision entry of the JSON.
    assertEquals("age", decision.gatherRequiredInputData().iterator().next().getId());
    assertEquals(LiteralDataType.STRING, decision.getRequirementItemDefinition().getDataType());

    DmnDecisionTable table = ((DmnDefaultDecision) decision).getDecisionTable();
    assertEquals(DmnHitPolicy.FIRST, table.getHitPolicy());
    DmnInputClause ageClause = table.getInputClauses().get(0);
    // The input clause has no type of its own; NUMBER is expected through its reference to shape
    // "age", whose item definition is a number.
    assertEquals(LiteralDataType.NUMBER, ageClause.getItemDefinition().getDataType());
    assertEquals("< 18", ageClause.getEntries().get(0).asText());
    assertEquals(2, table.getRules().size());
  }
}
