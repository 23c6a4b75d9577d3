/*
 * Defines the string keys and type tags of an intermediate JSON form of DMN shapes as public
 * compile-time constants, so code that reads or writes that form can share one spelling for each
 * key. The constants are grouped by prefix: PROP_ keys for decisions, clauses, item definitions,
 * their relations and units, SHAPE_PROP_ keys for shape properties, and EXPR_ values naming kinds
 * of expression. The class holds no state and no behavior.
 */
package com.zenvolor.dmn.json;

/**
 * Contains all the keys in the intermediate JSON serialization of DMN-Shapes.
 */
public class DmnJsonKeys {

  /**
   * These are static final String literals, so Java copies their values into every class that
   * references them, and a changed value takes effect there only after those classes are
   * recompiled.
   */
  public static final String PROP_DECISION = "decision";
  public static final String PROP_DECISION_TABLE = "decisionTable";
  public static final String PROP_LITERAL_EXPRESSION = "literalExpression";
  public static final String PROP_EMPTY_DECISION = "emptyDecision";
  
  public static final String PROP_ITEM_DEFINITION = "itemDefinition";
  
  public static final String PROP_INPUT_CLAUSES = "inputClauses";
  public static final String PROP_OUTPUT_CLAUSES = "outputClauses";
  public static final String PROP_CLAUSE = "clause";
  public static final String PROP_RULE = "rule";
  public static final String PROP_EXPRESSION_TYPE = "expressionType";

  // Allows to distinguish between complex, hierarchy and enum
  public static final String PROP_DEFINITION_TYPE = "definitionType";
  
  public static final String PROP_GLOSSARY_LINK = "glossaryLink";
  public static final String PROP_GLOSSARY = "glossary";
  public static final String PROP_DEFAULT = "default";
  public static final String PROP_UNDEFINED = "undefined";
  public static final String PROP_TYPEDEF_SIMPLE = "simple";
  public static final String PROP_TYPE = "type";
 
    public static final String PROP_HIERARCHY_ITEMS = "hierarchyItems";
  public static final String PROP_ENUM_ITEMS = "enumItems";
  public static final String PROP_RELATIONS = "relations";
  public static final String PROP_RELATION_TYPE = "relationType";
  public static final String PROP_LOCAL = "local";
  public static final String PROP_RELATION_ID = "relationId";
   
  public static final String PROP_DATETYPE = "dateType";
  public static final String PROP_VALUE = "value";
  public static final String PROP_MIN = "min";
  public static final String PROP_MAX = "max";
  public static final String PROP_UNIT = "unit";

  public static final String PROP_LENGTH = "length";
  public static final String PROP_WEIGHT = "weight";
  public static final String PROP_TEMPERATURE = "temperature";

  public static final String PROP_CURRENCY = "currency";

  /**
   * The SHAPE_PROP_ values are all lower case, while several PROP_ keys built from the same words
   * are camel case, for example "enumItems" against "enumitems" and "dateType" against "datetype";
   * a case-sensitive lookup treats each such pair as two different keys.
   */
  public static final String SHAPE_PROP_NAME = "name";
  public static final String SHAPE_PROP_DESCRIPTION = "description";
  public static final String SHAPE_PROP_ENUM_ITEMS = "enumitems";
  public static final String SHAPE_PROP_TYPEDEF = "typedef";
  public static final String SHAPE_PROP_DATETYPE = "datetype";
  public static final String SHAPE_PROP_IS_LIST = "islist";
  public static final String SHAPE_PROP_IGNORE_CASE = "ignorecase";
  public static final String SHAPE_PROP_HIERARCHY_ITEMS = "hierarchyitems";
  
  public static final String EXPR_ENUMERATION = "enumeration";
  public static final String EXPR_HIERARCHY = "hierarchy";

  public static final String EXPR_REFERENCE = "reference";
  public static final String EXPR_ANNOTATION = "annotation";
  
  /**
   * The EXPR_ values that follow are camel-case tags, one per expression kind, and they are
   * currently all distinct; keep them so, since two equal tags could not be told apart when
   * compared.
   */
  public static final String EXPR_ANY = "any";
  public static final String EXPR_ARITHMETIC = "arithmetic";
  public static final String EXPR_ARITHMETIC_NEGATION = "arithmeticNegation";
  public static final String EXPR_COMPARISON = "comparison";
  public static final String EXPR_DATA_ACCEPTANCE = "dataAcceptance";
  public static final String EXPR_DISJUNCTION = "disjunction";
  public static final String EXPR_FUNCTION_CALL = "functionCall";
  public static final String EXPR_INTERVAL = "interval";
  public static final String EXPR_LIST = "list";
  public static final String EXPR_LOGICAL = "logical";
  public static final String EXPR_NEGATION = "negation";
  public static final String EXPR_SIMPLE_LITERAL = "simpleLiteral";
  public static final String EXPR_UNARY_COMPARISON = "unaryComparison";
  public static final String EXPR_UNARY_TEST_FUNCTION_CALL = "unaryTestFunctionCall";
  
  /**
   * The value of PROP_MID_DECISION is lower case like the SHAPE_PROP_ values, and PROP_ITERATOR
   * maps to "iteratorId", so neither value can be derived from its constant name.
   */
  public static final String PROP_MID_DECISION = "multiinstancedecision";
  public static final String PROP_ITERATOR = "iteratorId";
}
