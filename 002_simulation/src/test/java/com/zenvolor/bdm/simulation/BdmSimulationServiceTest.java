package com.zenvolor.bdm.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvolor.bdm.simulation.exchange.BdmAbstractRequest;
import com.zenvolor.bdm.simulation.exchange.BdmBatchEvaluationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmBatchEvaluationResponse;
import com.zenvolor.bdm.simulation.exchange.BdmEvaluationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmEvaluationResponse;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationRequest;
import com.zenvolor.bdm.simulation.exchange.BdmSimulationResponse;
import com.zenvolor.dmn.DmnAggregation;
import com.zenvolor.dmn.DmnContext;
import com.zenvolor.dmn.DmnDecisionRequirementsGraph;
import com.zenvolor.dmn.DmnDiagram;
import com.zenvolor.dmn.DmnExpression;
import com.zenvolor.dmn.DmnHitPolicy;
import com.zenvolor.dmn.DmnInputClause;
import com.zenvolor.dmn.DmnOutputClause;
import com.zenvolor.dmn.DmnRule;
import com.zenvolor.dmn.data.DmnInput;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.basic.DmnBoolean;
import com.zenvolor.dmn.data.basic.DmnList;
import com.zenvolor.dmn.data.numeric.DmnNumber;
import com.zenvolor.dmn.data.numeric.DmnNumericRange;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.expr.DmnAnyExpression;
import com.zenvolor.dmn.expr.DmnFunctionCallExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.expr.types.FunctionId;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.run.DecisionTrace;
import com.zenvolor.util.collections.MapOfSets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the simulation service on a model built in code: a decision "Discount" (unique hit
 * policy) on the inputs "Age" (number) and "Member" (boolean) with the rules
 * age &lt; 18 gives 10, age &gt;= 18 and member gives 5, age &gt;= 18 and no member gives 0; and a
 * decision "Root" whose one rule gives power(age, 0.5); and a decision "Points" that sums the
 * hits of age &lt; 30 gives -2, age &gt; 10 gives -3, age &gt; 50 gives 4.
 */
class BdmSimulationServiceTest {

  private final BdmSimulationService service = new BdmSimulationService(buildGraph());

  @Test
  void evaluatesOneDecision() {
    BdmSimulationResponse response = service.evaluate(new BdmEvaluationRequest(inputs(30, true), "d1", "discount"));

    assertEquals(Collections.singletonList(new DmnNumber(5)), response.getOutputValue());
  }

  @Test
  void evaluatesAPowerWithAFractionalExponent() {
    BdmSimulationResponse response = service.evaluate(new BdmEvaluationRequest(inputs(16, true), "d1", "root"));

    assertEquals(Collections.singletonList(new DmnNumber(4)), response.getOutputValue());
  }

  @Test
  void simulatesFullyWithTracesAndPartiallyWithUnknownInputs() {
    BdmSimulationResponse full = service.simulate(new BdmSimulationRequest(inputs(12, false), "d1", "discount", false));
    assertEquals(Collections.singletonList(new DmnNumber(10)), full.getOutputValue());
    DecisionTrace trace = full.getTraces().get(0);
    assertEquals("discount", trace.getId());
    assertEquals(new DmnNumber(10), trace.getOutputValue());

    // Age is unknown, so every rule that a member may hit is a possible result.
    List<DmnInput> memberOnly = Collections.singletonList(new DmnInput("d1", "member", "member", DmnBoolean.TRUE));
    BdmSimulationResponse partial = service.simulate(new BdmSimulationRequest(memberOnly, "d1", "discount", true));
    assertEquals(new HashSet<DmnObject>(Arrays.asList(new DmnNumber(10), new DmnNumber(5))), new HashSet<>(((DmnList) partial.getOutputValue().get(0)).asList()));
  }

  @Test
  void simulatesASumOverUnknownInputsDownToTheSumOfTheNegativeHits() {
    List<DmnInput> memberOnly = Collections.singletonList(new DmnInput("d1", "member", "member", DmnBoolean.TRUE));
    BdmSimulationResponse partial = service.simulate(new BdmSimulationRequest(memberOnly, "d1", "points", true));

    assertEquals(DmnNumericRange.from(new DmnNumber(-5), new DmnNumber(4)), partial.getOutputValue().get(0));
  }

  @Test
  void answersAnInputLeftOutWithTheMissingValueError() {
    List<DmnInput> memberOnly = Collections.singletonList(new DmnInput("d1", "member", "member", DmnBoolean.TRUE));
    BdmSimulationResponse response = service.evaluate(new BdmEvaluationRequest(memberOnly, "d1", "discount"));

    assertEquals("Required value for parameter is missing. Parameter name: Age", response.getErrorMsg());
  }

  @Test
  void evaluatesManyInputSets() {
    BdmBatchEvaluationRequest request = new BdmBatchEvaluationRequest(Arrays.asList(
        new BdmBatchEvaluationRequest.RequestItem(inputs(12, true)), new BdmBatchEvaluationRequest.RequestItem(inputs(40, false))), "d1", "discount");

    List<BdmEvaluationResponse> responses = service.batchEvaluate(request).getResponseItems();

    assertEquals(Collections.singletonList(new DmnNumber(10)), responses.get(0).getOutputValue());
    assertEquals(Collections.singletonList(new DmnNumber(0)), responses.get(1).getOutputValue());
  }

  @Test
  void readsRequestsAndWritesResponsesAsJson() throws Exception {
    String ageAndMember = """
        [ { "diagramId": "d1", "id": "age", "value": { "type": "number", "value": 70 } },
          { "diagramId": "d1", "id": "member", "value": { "type": "boolean", "value": true } } ]""";
    BdmAbstractRequest request = BdmAbstractRequest.fromJson(new JSONObject(
        "{ \"type\": \"evaluation\", \"diagramId\": \"d1\", \"decisionId\": \"discount\", \"inputs\": " + ageAndMember + " }"));
    assertTrue(request.isEvaluation());
    BdmSimulationResponse response = BdmSimulationResponse.fromJson(service.evaluate((BdmEvaluationRequest) request).toJson());
    assertEquals(Collections.singletonList(new DmnNumber(5)), response.getOutputValue());
    assertEquals("discount", response.getTraces().get(0).getId());

    BdmAbstractRequest batch = BdmAbstractRequest.fromJson(new JSONObject(
        "{ \"type\": \"batchEvaluation\", \"diagramId\": \"d1\", \"decisionId\": \"discount\", \"requestItems\": [ { \"inputs\": " + ageAndMember + " } ] }"));
    BdmBatchEvaluationResponse batchResponse = BdmBatchEvaluationResponse.fromJson(service.batchEvaluate((BdmBatchEvaluationRequest) batch).toJson());
    assertEquals(Collections.singletonList(new DmnNumber(5)), batchResponse.getResponseItems().get(0).getOutputValue());
  }

  private static List<DmnInput> inputs(int age, boolean member) {
    return Arrays.asList(new DmnInput("d1", "age", "age", new DmnNumber(age)), new DmnInput("d1", "member", "member", new DmnBoolean(member)));
  }

  private static DmnDecisionRequirementsGraph buildGraph() {
    DmnDiagram diagram = new DmnDiagram();
    diagram.setId("d1");
    diagram.addNewInputData(itemDefinition("age", "Age", LiteralDataType.NUMBER));
    diagram.addNewInputData(itemDefinition("member", "Member", LiteralDataType.BOOLEAN));

    DmnDecisionTable table = new DmnDecisionTable();
    table.addInputClause(new DmnInputClause(table, new DmnReferenceExpression(diagram, "age"), "ageClause"));
    table.addInputClause(new DmnInputClause(table, new DmnReferenceExpression(diagram, "member"), "memberClause"));
    table.addOutputClause(new DmnOutputClause(itemDefinition(null, "Discount", LiteralDataType.NUMBER), table, "discountClause"));
    addRule(table, age(ComparisonOperator.LESS), new DmnAnyExpression(), 10);
    addRule(table, age(ComparisonOperator.GREATER_OR_EQUAL), literal(LiteralDataType.BOOLEAN, true), 5);
    addRule(table, age(ComparisonOperator.GREATER_OR_EQUAL), literal(LiteralDataType.BOOLEAN, false), 0);
    diagram.addDecisionTable("discount", "Discount", table);
    diagram.getDecisionById("discount").beTopLevelDecision();

    DmnDecisionTable root = new DmnDecisionTable();
    root.addInputClause(new DmnInputClause(root, new DmnReferenceExpression(diagram, "age"), "rootAgeClause"));
    root.addOutputClause(new DmnOutputClause(itemDefinition(null, "Root", LiteralDataType.NUMBER), root, "rootClause"));
    DmnRule rootRule = new DmnRule("r0", root);
    root.addRule(rootRule);
    rootRule.addCondition(new DmnAnyExpression());
    rootRule.addConclusion(new DmnFunctionCallExpression(FunctionId.POWER, new DmnReferenceExpression(diagram, "age"), literal(LiteralDataType.NUMBER, 0.5)));
    diagram.addDecisionTable("root", "Root", root);

    DmnDecisionTable points = new DmnDecisionTable();
    points.setHitPolicy(DmnHitPolicy.NO_ORDER);
    points.setAggregation(DmnAggregation.SUM);
    points.addInputClause(new DmnInputClause(points, new DmnReferenceExpression(diagram, "age"), "pointsAgeClause"));
    points.addOutputClause(new DmnOutputClause(itemDefinition(null, "Points", LiteralDataType.NUMBER), points, "pointsClause"));
    addPointsRule(points, ComparisonOperator.LESS, 30, -2);
    addPointsRule(points, ComparisonOperator.GREATER, 10, -3);
    addPointsRule(points, ComparisonOperator.GREATER, 50, 4);
    diagram.addDecisionTable("points", "Points", points);

    MapOfSets<String, String> inputDataPerDecision = new MapOfSets<>();
    inputDataPerDecision.putAllToCorrectSet("discount", Arrays.asList("age", "member"));
    inputDataPerDecision.putToCorrectSet("root", "age");
    inputDataPerDecision.putToCorrectSet("points", "age");
    diagram.setIncomingInputDataPerDecision(inputDataPerDecision);
    return DmnDecisionRequirementsGraph.from(diagram, new DmnContext(null, null));
  }

  private static void addRule(DmnDecisionTable table, DmnExpression age, DmnExpression member, int discount) {
    DmnRule rule = new DmnRule("r" + table.getRules().size(), table);
    table.addRule(rule);
    rule.addCondition(age);
    rule.addCondition(member);
    rule.addConclusion(literal(LiteralDataType.NUMBER, discount));
  }

  private static void addPointsRule(DmnDecisionTable table, ComparisonOperator operator, int age, int points) {
    DmnRule rule = new DmnRule("r" + table.getRules().size(), table);
    table.addRule(rule);
    rule.addCondition(new DmnUnaryComparisonExpression(operator, literal(LiteralDataType.NUMBER, age)));
    rule.addConclusion(literal(LiteralDataType.NUMBER, points));
  }

  private static DmnExpression age(ComparisonOperator operator) {
    return new DmnUnaryComparisonExpression(operator, literal(LiteralDataType.NUMBER, 18));
  }

  private static DmnSimpleLiteralExpression literal(LiteralDataType type, Object value) {
    return new DmnSimpleLiteralExpression(type, value);
  }

  private static DmnItemDefinition itemDefinition(String id, String name, LiteralDataType type) {
    DmnItemDefinition result = new DmnItemDefinition();
    result.setId(id);
    result.setName(name);
    result.setDataType(type);
    return result;
  }
}
