/*
 * Builds the display name and description of a variable that an expression refers to. It starts
 * from a placeholder name and appends the labels of any nested fields the expression selects. In
 * both build methods the variable id "case" gets a fixed translated name instead of a variable
 * lookup.
 */
package com.zenretor.product.form;

import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflowinstance.ScopeInstanceImpl;

public class VariableInformationBuilder {
    static final String INITIAL_NAME = "Unnamed variable";
    private static final String INITIAL_DESCRIPTION = null;
    /**
     * Shared by every build call, so a second call starts from the first call's name and
     * description, not from the placeholder.
     */
    private VariableInformation variableInformation = new VariableInformation(INITIAL_NAME, INITIAL_DESCRIPTION);

    public VariableInformation build(ExpressionImpl expression, VariableImpl variableImpl) {
        if ("case".equals(expression.variableId)) {
            variableInformation.name(I18nUtil.i18n("Case"));
        } else if (variableImpl!=null) {
            Variable variable = variableImpl.variable;
            variableInformation.name(variable.getName());
            variableInformation.description(variable.getDescription());
        }
        buildDetailInformation(expression);
        return variableInformation;
    }

    public VariableInformation build(ExpressionImpl expression, ScopeInstanceImpl scopeInstance, FormFieldBinding formFieldBinding) {
        if ("case".equals(expression.variableId)) {
            variableInformation.name(I18nUtil.i18n("Case"));
        } else {
            // The variable is found through the form field binding, not through the expression's
            // variableId.
            VariableImpl variableImpl = scopeInstance.findVariable(formFieldBinding.binding);
            if (variableImpl!=null ) {
                Variable variable = variableImpl.variable;
                variableInformation.name(variable.getName());
                variableInformation.description(variable.getDescription());
            }
        }
        buildDetailInformation(expression);
        return variableInformation;
    }

    private void buildDetailInformation(ExpressionImpl expression) {
        boolean canBuild = expression != null && expression.fieldKeys != null;
        if (canBuild) {
            // Each field appends its translated name after " / ", so "Order" with fields
            // "customer" and "city" becomes "Order / customer / city". The description is cleared
            // once any entry is present, even a null one.
            for (ExpressionImpl.ExpressionField expressionField : expression.fields) {
                if (expressionField != null) {
                    String fieldName = expressionField.fieldName;
                    fieldName = I18nUtil.i18n(fieldName);
                    variableInformation.name(variableInformation.getName() + " / " + fieldName);
                }
                variableInformation.description(null);
            }
        }
    }
}
