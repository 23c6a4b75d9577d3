package com.zenretor.product.form;

import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.TypedValueImpl;
import com.zenretor.workflow.impl.json.JsonStreamMapper;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A form of a parsed workflow with its fields bound to the workflow variables: a form instance is
 * made from the variable values of a scope, and a field update writes back to the variable.
 */
public class FormBindings {

  protected Form form;
  protected List<FormFieldBinding> fieldBindings = new ArrayList<>();
  protected Dependencies dependencies;

  /** Parses the binding expressions of the fields; fields without one keep their own value. */
  public FormBindings(Form form, WorkflowParser parser) {
    this.form = form;
    this.dependencies = parser.dependencies;
    if (form.getFields() != null) {
      for (FormField field : form.getFields()) {
        if (field == null || field.binding == null || field.binding.getExpression() == null) {
          continue;
        }
        if (field.getId() == null) {
          parser.addWarning("Form field bound to '%s' has no id and is left out", field.binding.getExpression());
          continue;
        }
        parser.pushContext("form field '" + field.getId() + "'", null, null, field);
        try {
          ExpressionImpl expression = parser.parseExpression(field.binding.getExpression());
          if (expression.variableId != null) {
            if (parser.findVariable(expression.variableId) == null) {
              parser.addWarning("Unknown variable '%s'", expression.variableId);
            }
            FormFieldBinding fieldBinding = new FormFieldBinding();
            fieldBinding.field = field;
            fieldBinding.binding = expression.variableId;
            fieldBinding.expression = expression;
            fieldBindings.add(fieldBinding);
          }
        } finally {
          parser.popContext();
        }
      }
    }
  }

  /**
   * The form with the current values of the bound variables. A bound field shows the name and
   * description of its variable unless the field has its own.
   */
  public FormInstance createFormInstance(ScopeInstanceImpl scopeInstance) {
    FormInstance formInstance = new FormInstance(form);
    for (FormFieldBinding fieldBinding : fieldBindings) {
      FormField field = fieldBinding.field;
      TypedValueImpl typedValue = scopeInstance.getTypedValue(fieldBinding.expression);
      DataTypeImpl<?> typeImpl = typedValue != null && typedValue.type != null ? typedValue.type : fieldBinding.expression.type;
      DataType type = typeImpl != null ? typeImpl.serialize() : field.getType();
      Object value = typedValue != null ? typedValue.value : null;
      VariableInformation variableInformation = new VariableInformationBuilder().build(fieldBinding.expression, scopeInstance, fieldBinding);
      String name = field.name != null ? field.name : variableInformation.getName();
      String description = field.description != null ? field.description : variableInformation.getDescription();
      formInstance.value(field.getId(), value, type, name, description);
    }
    return formInstance;
  }

  /**
   * Converts the submitted value to the type of the bound variable and sets the variable in the
   * scope of the update. A problem is reported as the update's error message and changes nothing.
   */
  public void applyFormFieldValue(FormFieldUpdate formFieldUpdate) {
    FormInstanceField submittedField = formFieldUpdate.getField();
    FormFieldBinding fieldBinding = findFieldBinding(submittedField.getId());
    if (fieldBinding == null) {
      formFieldUpdate.setErrorMessage(I18nUtil.i18n("The form has no field {0} that is bound to a variable.", submittedField.getId()));
      return;
    }
    if (Boolean.TRUE.equals(fieldBinding.field.readOnly)) {
      formFieldUpdate.setErrorMessage(I18nUtil.i18n("The field is read-only."));
      return;
    }
    // Only whole variables are written; a field of a variable's value is shown only.
    if (fieldBinding.expression.fieldKeys != null) {
      formFieldUpdate.setErrorMessage(I18nUtil.i18n("The field shows a part of a variable and can't be changed."));
      return;
    }
    ScopeInstanceImpl scopeInstance = formFieldUpdate.getScopeInstance();
    VariableImpl variable = scopeInstance.findVariable(fieldBinding.binding);
    if (variable == null) {
      formFieldUpdate.setErrorMessage(I18nUtil.i18n("The variable of the field doesn't exist."));
      return;
    }
    Object value = submittedField.getValue();
    if (value != null && variable.type != null) {
      try {
        value = toInternalValue(value, variable.type.serialize());
      } catch (RuntimeException e) {
        formFieldUpdate.setErrorMessage(e.getMessage());
        return;
      }
      String errorMessage = variable.type.validateInternalValue(value);
      if (errorMessage != null) {
        formFieldUpdate.setErrorMessage(errorMessage);
        return;
      }
    }
    scopeInstance.setVariableValue(fieldBinding.binding, value);
    submittedField.setValue(value);
    submittedField.setType(variable.type != null ? variable.type.serialize() : submittedField.getType());
  }

  protected FormFieldBinding findFieldBinding(String fieldId) {
    if (fieldId != null) {
      for (FormFieldBinding fieldBinding : fieldBindings) {
        if (fieldId.equals(fieldBinding.field.getId())) {
          return fieldBinding;
        }
      }
    }
    return null;
  }

  /**
   * Submitted values come as JSON values (text, numbers, lists, objects) unless they were read with
   * their type; the JSON ones are read as the value type of the data type.
   */
  protected Object toInternalValue(Object value, DataType type) {
    if (type == null) {
      return value;
    }
    Type valueType = type.getValueType();
    if (valueType instanceof Class && ((Class<?>) valueType).isInstance(value)) {
      return value;
    }
    return dependencies.get(JsonStreamMapper.class).readJsonObject(value, valueType);
  }
}
