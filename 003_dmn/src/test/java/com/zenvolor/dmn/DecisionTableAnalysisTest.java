package com.zenvolor.dmn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvolor.dmn.datatypes.EnumItemWithEscapedName;
import com.zenvolor.dmn.datatypes.Value;
import com.zenvolor.dmn.decision.logic.DmnDecisionTable;
import com.zenvolor.dmn.evaluators.DmnFunctionResultEvaluator;
import com.zenvolor.dmn.expr.DmnArithmeticExpression;
import com.zenvolor.dmn.expr.DmnIntervalExpression;
import com.zenvolor.dmn.expr.DmnLogicalExpression;
import com.zenvolor.dmn.expr.DmnSimpleLiteralExpression;
import com.zenvolor.dmn.expr.DmnUnaryComparisonExpression;
import com.zenvolor.dmn.expr.reference.DmnReferenceExpression;
import com.zenvolor.dmn.expr.types.ArithmeticOperator;
import com.zenvolor.dmn.expr.types.ComparisonOperator;
import com.zenvolor.dmn.expr.types.LiteralDataType;
import com.zenvolor.dmn.expr.types.LogicalOperator;
import com.zenvolor.dmn.functions.Function;
import com.zenvolor.dmn.functions.FunctionName;
import com.zenvolor.dmn.functions.bool.BooleanEquals;
import com.zenvolor.dmn.functions.text.StringEquals;
import com.zenvolor.dmn.functions.text.StringNotEquals;
import com.zenvolor.dmn.generators.NumberFunctionGenerator;
import com.zenvolor.dmn.itemdefinitions.DmnItemDefinition;
import com.zenvolor.dmn.naming.UniqueNamer;
import com.zenvolor.dmn.results.DmnDecisionTableCheckResult;
import com.zenvolor.dmn.results.DmnMultipleHitsResult;
import com.zenvolor.dmn.results.MissingRulesResult;
import com.zenvolor.dmn.structure.DmnDecisionTableStructureChecker;
import com.zenvolor.dmn.structure.DmnStructureInformation;
import com.zenvolor.dmn.utils.factories.InputEntryFunctionFactory;
import com.zenvolor.dmn.validation.DmnExpressionChildrenValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The decision-table analysis of the model: structure, gaps and overlaps, validation and naming.
 * The table has an input "Age" (number) and an input "Name" (string) and three rules on Age:
 * "< 18", "[10..30]" and "> 65".
 */
class DecisionTableAnalysisTest {

  private final DmnDiagram diagram = new DmnDiagram();
  private final DmnDecisionTable table = new DmnDecisionTable();

  DecisionTableAnalysisTest() {
    diagram.setId("d1");
    diagram.addNewInputData(itemDefinition("age", "Age", LiteralDataType.NUMBER));
    diagram.addNewInputData(itemDefinition("name", "Name", LiteralDataType.STRING));
    table.addInputClause(new DmnInputClause(table, new DmnReferenceExpression(diagram, "age"), "ageClause"));
    table.addInputClause(new DmnInputClause(table, new DmnReferenceExpression(diagram, "name"), "nameClause"));
    table.addOutputClause(new DmnOutputClause(itemDefinition(null, "Risk", LiteralDataType.STRING), table, "risk"));
    addRule(new DmnUnaryComparisonExpression(ComparisonOperator.LESS, number(18)), "high");
    addRule(new DmnIntervalExpression(number(10), number(30), false, false), "medium");
    addRule(new DmnUnaryComparisonExpression(ComparisonOperator.GREATER, number(65)), "low");
    diagram.addDecisionTable("riskDecision", "Risk", table);
  }

  @Test
  void structureCheckerFindsTheStringInput() {
    DmnStructureInformation info = new DmnDecisionTableStructureChecker().checkDecisionTable(table);

    assertTrue(info.hasStringInputClauseItem());
    assertFalse(info.hasListInputClauseItem());
    assertFalse(info.hasFunctionCallInputClauseItem());
  }

  @Test
  void generatorSplitsTheAgeColumnIntoGapsAndOverlaps() {
    DmnInputClause ageClause = table.getInputClauses().get(0);
    List<Function<Double>> pieces = new NumberFunctionGenerator().generate(ageClause, Arrays.asList(0, 1, 2));

    DmnDecisionTableCheckResult result = new DmnDecisionTableCheckResult();
    for (Function<Double> piece : pieces) {
      List<Integer> rows = new ArrayList<>();
      for (int row = 0; row < 3; row++) {
        Function<?> entry = new InputEntryFunctionFactory().asFunction(ageClause.getEntries().get(row));
        if (DmnFunctionResultEvaluator.leftResultContainsRightResult(entry, piece)) {
          rows.add(row);
        }
      }
      if (rows.isEmpty()) {
        result.addMissingRule(new MissingRulesResult(Collections.<Function<?>>singletonList(piece)));
      } else if (rows.size() > 1) {
        result.addMultipleHit(new DmnMultipleHitsResult(rows, Collections.<Function<?>>singletonList(piece)));
      }
    }

    assertEquals(1, result.getMissingRules().size());
    assertEquals("IN_RANGE (30.0, 65.0]", result.getMissingRules().get(0).getInputEntries().get(0).toString());
    assertEquals(1, result.getMultipleHits().size());
    assertEquals(Arrays.asList(0, 1), result.getMultipleHits().get(0).getRows());
  }

  /** Negating a boolean test flips it and back, keeping its clause; a text list contains its own members. */
  @Test
  void negationsAndTextContainment() {
    DmnInputClause nameClause = table.getInputClauses().get(1);
    Function<?> notTrue = new BooleanEquals(true).setClause(nameClause).asNegation();
    assertEquals(FunctionName.NOT_EQUALS, notTrue.getFunctionName());
    assertEquals(nameClause, notTrue.getClause());
    assertEquals(FunctionName.EQUALS, notTrue.asNegation().getFunctionName());

    StringEquals annOrBob = new StringEquals(Arrays.asList(new Value<>("Ann"), new Value<>("Bob")));
    assertTrue(DmnFunctionResultEvaluator.leftResultContainsRightResult(annOrBob, new StringEquals("Ann")));
    assertFalse(DmnFunctionResultEvaluator.leftResultContainsRightResult(new StringEquals("Ann"), annOrBob));
    assertFalse(DmnFunctionResultEvaluator.leftResultContainsRightResult(annOrBob.asNegation(), new StringNotEquals("Ann")));
  }

  @Test
  void validatorRejectsInvalidChildren() {
    DmnExpressionChildrenValidator validator = DmnExpressionChildrenValidator.getInstance();
    DmnExpression sum = new DmnArithmeticExpression(number(1), ArithmeticOperator.ADD, number(2));
    DmnExpression comparison = new DmnUnaryComparisonExpression(ComparisonOperator.LESS, number(3));

    assertTrue(sum.accept(validator));
    assertEquals("1.0 + 2.0", sum.asText());
    assertFalse(new DmnLogicalExpression(sum, LogicalOperator.AND, comparison).accept(validator));
    assertFalse(new DmnUnaryComparisonExpression(ComparisonOperator.LESS, new DmnSimpleLiteralExpression(LiteralDataType.STRING, "a")).accept(validator));
  }

  @Test
  void uniqueNamerMakesEnumItemNamesUnique() {
    List<EnumItemWithEscapedName> items = Arrays.asList(new EnumItemWithEscapedName("a-b"), new EnumItemWithEscapedName("ab"), new EnumItemWithEscapedName("a b"));

    UniqueNamer.makeEnumItemNamesUnique(items);

    assertEquals(Arrays.asList("ab", "ab2", "ab3"), Arrays.asList(items.get(0).getEscapedName(), items.get(1).getEscapedName(), items.get(2).getEscapedName()));
    assertEquals("createNewCase", UniqueNamer.createCamelCaseName("Create new Case"));
  }

  private void addRule(DmnExpression ageCondition, String risk) {
    DmnRule rule = new DmnRule("r" + table.getRules().size(), table);
    table.addRule(rule);
    rule.addCondition(ageCondition);
    rule.addCondition(new DmnSimpleLiteralExpression(LiteralDataType.STRING, null));
    rule.addConclusion(new DmnSimpleLiteralExpression(LiteralDataType.STRING, risk));
  }

  private static DmnSimpleLiteralExpression number(double value) {
    return new DmnSimpleLiteralExpression(LiteralDataType.NUMBER, value);
  }

  private static DmnItemDefinition itemDefinition(String id, String name, LiteralDataType type) {
    DmnItemDefinition result = new DmnItemDefinition();
    result.setId(id);
    result.setName(name);
    result.setDataType(type);
    return result;
  }
}
