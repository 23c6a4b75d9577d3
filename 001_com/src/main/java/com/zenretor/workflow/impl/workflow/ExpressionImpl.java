package com.zenretor.workflow.impl.workflow;

import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.DataTypeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed variable expression like {@code order.customer.name}: a variable id followed by the
 * keys of the fields to follow. The text may be wrapped in {@code ${ }} or {@code {{ }}}.
 */
public class ExpressionImpl {

  public String variableId;
  /** Null when the expression has no fields. */
  public List<String> fieldKeys;
  /** One per field key; null when the expression has no fields. */
  public List<ExpressionField> fields;
  /** The type of the expression's value, null when it is not known at parse time. */
  public DataTypeImpl<?> type;
  /** The type of the variable the expression starts from. */
  public DataTypeImpl<?> variableType;

  public ExpressionImpl() {
  }

  /**
   * Reads the variable id and field keys and works out their types from the variables visible in
   * the parser's current context. Unknown variables and fields leave the type null.
   */
  public void parse(String expressionText, WorkflowParser parser) {
    String text = unwrap(expressionText);
    if (text == null || text.isEmpty()) {
      parser.addWarning("Empty expression '%s'", expressionText);
      return;
    }
    String[] parts = text.split("\\.");
    variableId = parts[0].trim();
    VariableImpl variable = parser.findVariable(variableId);
    variableType = variable != null ? variable.type : null;
    type = variableType;
    if (parts.length > 1) {
      fieldKeys = new ArrayList<>();
      fields = new ArrayList<>();
      for (int i = 1; i < parts.length; i++) {
        String fieldKey = parts[i].trim();
        ExpressionField field = new ExpressionField();
        field.fieldName = type != null ? type.getFieldLabel(fieldKey) : null;
        if (field.fieldName == null) {
          field.fieldName = fieldKey;
        }
        type = type != null ? type.parseDereference(fieldKey, parser) : null;
        fieldKeys.add(fieldKey);
        fields.add(field);
      }
    }
  }

  /**
   * Strips the {@code ${ }} or {@code {{ }}} around an expression and the whitespace inside.
   */
  static String unwrap(String expressionText) {
    if (expressionText == null) {
      return null;
    }
    String text = expressionText.trim();
    if (text.startsWith("${") && text.endsWith("}")) {
      text = text.substring(2, text.length() - 1);
    } else if (text.startsWith("{{") && text.endsWith("}}")) {
      text = text.substring(2, text.length() - 2);
    }
    return text.trim();
  }

  @Override
  public String toString() {
    return fieldKeys != null ? variableId + "." + String.join(".", fieldKeys) : variableId;
  }

  /**
   * One step of an expression into a field of the value before it.
   */
  public static class ExpressionField {
    /** Readable name of the field, as the type before it labels it. */
    public String fieldName;
  }
}
