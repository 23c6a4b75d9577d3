package com.zenretor.product.report.util;

import com.zenretor.mongo.WorkflowInstanceStore;
import com.zenretor.product.form.VariableInformation;
import com.zenretor.product.form.VariableInformationBuilder;
import com.zenretor.product.report.Report;
import com.zenretor.product.report.ReportColumn;
import com.zenretor.product.report.ReportColumnImpl;
import com.zenretor.product.report.Selection;
import com.zenretor.util.I18nUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.condition.And;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.condition.Equals;
import com.zenretor.workflow.api.types.NumberType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.api.workflow.Variable;
import com.zenretor.workflow.impl.WorkflowParser;
import com.zenretor.workflow.impl.data.DataTypeImpl;
import com.zenretor.workflow.impl.data.types.TextTypeImpl;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.workflow.BindingImpl;
import com.zenretor.workflow.impl.workflow.ExpressionImpl;
import com.zenretor.workflow.impl.workflow.VariableImpl;
import com.zenretor.workflow.impl.workflowinstance.VariableInstanceImpl;
import com.zenretor.workflow.impl.workflowinstance.WorkflowInstanceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;

/**
 * ReportColumnImpl creator for reports.
 */
public class ReportColumnImplCreator {

    private final Report report;
    private final Dependencies dependencies;

    private final String CASE_PREFIX = "case.";

    /** Pattern that defines a case.var.xyz expression with more than 1 level. */
    private static final Pattern NESTED_CASE_VAR_PATTERN = Pattern.compile("(^case)(\\.)(\\w*)(\\.)(\\w*)");
    private final String TASK_PREFIX = "task.";
    private WorkflowInstanceImpl workflowInstance;
    private WorkflowParser parser;

    /**
     * Constructor
     * @param report current report request
     */
    public ReportColumnImplCreator(Report report, Dependencies dependencies) {
        this.report = report;
        this.dependencies = dependencies;
        init();
    }

    /**
     * Initializes the helper.
     */
    private void init() {
        // Fails with IllegalArgumentException when the where condition has no Equals on
        // case.sourceWorkflowId, so a creator never exists without a source workflow.
        String wfId = findSourceWorkflowIdInCondition();
        // Must run before initParser, which pushes this instance and its workflow as parser
        // context; a missing instance throws NotFoundException here.
        workflowInstance = loadLatestWorkflowInstance(wfId);
        initParser();
    }

    /**
     * Set up the internal parser with the loaded workflow instance in context.
     */
    private void initParser() {
        setWorkflowParser(this.dependencies);
        getWorkflowParser().pushContext("workflowImpl", workflowInstance, workflowInstance.getWorkflow(), null);
    }

    /**
     * Creates columns out of the where part of the request.
     * @return List of created ReportColumnImpl
     */
    public List<ReportColumnImpl> createInformationForWhereClause() {
        List<ReportColumnImpl> columnList = new ArrayList<>();
        Condition condition = report.getWhere();
        ConditionResolver resolver = new ConditionResolver(dependencies);
        // Bindings come back in condition order; counter gives each column its position in that
        // order, starting at 0.
        List<Binding> bindings = resolver.resolveWhereBindings(condition, new ArrayList<Binding>());
        int counter = 0;
        for (Binding binding : bindings) {
            ReportColumnImpl columnImpl = new ReportColumnImpl(new ReportColumn(), counter);
            columnImpl.binding(binding);
            String expression = binding.getExpression();
            // Parsed against the pushed workflow context, so the expression type reflects the
            // latest instance of the source workflow.
            BindingImpl bindingImpl = getWorkflowParser().parseBinding(binding, expression);
            expression = buildColumnImplAndExpression(columnImpl, expression, bindingImpl);
            // Anything not addressed to case or task is taken as a workflow variable and gets the
            // wfvar. prefix, e.g. "amount" becomes "wfvar.amount".
            if (!expression.startsWith(CASE_PREFIX) && !expression.startsWith(TASK_PREFIX)) {
                // special case: add prefix for db when it's a wf-var
                expression = ReportingUtil.WORKFLOW_VARIABLE_INDICATOR + expression;
            }
            columnImpl.getBinding().setExpression(expression);
            columnList.add(columnImpl);
            counter++;
        }
        return columnList;
    }

    /**
     * Creates columns out of the selected part of the request.
     * @param selection selected part
     * @return List of created ReportColumnImpl
     */
    public List<ReportColumnImpl> createColumnsForSelection(Selection selection) {
        List<ReportColumnImpl> columnList = new ArrayList<>();
        // A null or empty column list is rejected, so a report always has at least one selected
        // column.
        if (selection.getColumns() == null || selection.getColumns().isEmpty()) {
            throw new NotFoundException("There is no selection given in report request!");
        }

        int counter = 0;
        for (ReportColumn column : selection.getColumns()) {
            ReportColumnImpl columnImpl = new ReportColumnImpl(column, counter);
            String expression = column.getBinding().getExpression();
            // Aggregated columns skip variable lookup entirely, so their name and nested field
            // stay as given in the request.
            if (column.getAggregation() != null && !column.getAggregation().isEmpty()) {
                //aggregations will be a number
                columnImpl.setDataType(NumberType.INSTANCE);
            } else {
                // TODO make it generic for sources
                expression = handleCaseDataSource(columnImpl, expression);
            }

            if (!expression.startsWith(CASE_PREFIX) && !expression.startsWith(TASK_PREFIX)) {
                // special case: add prefix always for db when it's a wf-var
                expression = ReportingUtil.WORKFLOW_VARIABLE_INDICATOR + expression;
            }
            columnImpl.getBinding().setExpression(expression);
            columnList.add(columnImpl);
            counter++;
        }
        return columnList;
    }

    private String handleCaseDataSource(ReportColumnImpl columnImpl, String expression) {
        // Only the "cases" source is handled; any other source throws, including a null source,
        // which fails with NullPointerException.
        if (report.getFrom().equals("cases") ) {
            BindingImpl binding = getWorkflowParser().parseBinding(columnImpl.getBinding(), expression);
            expression = buildColumnImplAndExpression(columnImpl, expression, binding);
        } else {
            throw new UnsupportedOperationException("Operation not implemented for source '" + report.getFrom() + "'.");
        }
        return expression;
    }

    private String buildColumnImplAndExpression(ReportColumnImpl columnImpl, String expression, BindingImpl binding) {
        VariableImpl variable = new VariableImpl();
        // Falls back to text when the parser could not determine a type.
        DataTypeImpl type = (binding.expression.type != null) ? binding.expression.type : new TextTypeImpl();
        ExpressionImpl expressionImpl = binding.expression;
        if (!expression.startsWith(CASE_PREFIX)) {
            // For "order.total" the nested field becomes "total" and the expression is cut to
            // "order", whose type is recorded as the parent field type.
            if (expression.contains(".")) { // a field out of a var (could be a case var or a wf-var or even a task var)
                columnImpl.nestedField(ReportingUtil.splitExpression(expression));
                expression = ReportingUtil.splitExpression(expression, 0);
                Binding columnBinding = columnImpl.getBinding().expression(expression);
                BindingImpl parentBinding = getWorkflowParser().parseBinding(columnBinding, expression);
                // Assumes the parent expression resolves to a type; a null type here throws
                // NullPointerException.
                columnImpl.parentFieldType(parentBinding.expression.type.getDataType());
            }
            VariableInstanceImpl variableInstance = workflowInstance.findVariableInstance(expression);
            // For a nested field the field's own type is kept rather than the parent variable's
            // type.
            if (variableInstance != null && columnImpl.getNestedField() != null && binding.expression.type != null) {
                // is a case var with nested field
                variable = variableInstance.getVariable();
                type = binding.expression.type;
            } else if (variableInstance != null) {
                variable = variableInstance.getVariable();
                type = variable.type;
            } else {
                // maybe its not in the current case but on an other wf-var or just not available
                variable.variable = new Variable()
                                            .name(I18nUtil.i18n("Unknown Variable"))
                                            .description("");
                // just put a 'fake' binding
                expression = new ObjectId().toString();
            }
        } else {
            // search for a nested field and cut it
            handleCaseVariableWithNestedField(getWorkflowParser(), expression, columnImpl);
            expression = columnImpl.getBinding().getExpression();
        }
        VariableInformation variableInformation = new VariableInformationBuilder().build(expressionImpl, variable);
        // A name given in the request takes precedence over the variable's name.
        if (columnImpl.getName() != null) {
            // override name
            variableInformation.name(columnImpl.getName());
        }
        columnImpl.dataType(type.getDataType())
                  .name(variableInformation.getName());
        return expression;
    }

    /**
     * We need to remove / cut a nested field out of the expression for a case variable.
     * Do nothing if there is no nested field.
     * @param parser parser used to resolve the parent field type
     * @param expression the expression to search for a nested field
     * @param column column that receives the nested field and parent field type
     */
    private void handleCaseVariableWithNestedField(WorkflowParser parser, String expression, ReportColumnImpl column) {
        // Matches exactly two levels after case, e.g. "case.customer.name"; deeper or shallower
        // expressions are left untouched.
        if (NESTED_CASE_VAR_PATTERN.matcher(expression).matches()) {
            // it is a nested case var. => cut nested field from expression
            column.nestedField(ReportingUtil.splitExpression(expression.replace(CASE_PREFIX, "")));
            // Removes ".name" so the expression becomes "case.customer"; replace removes every
            // occurrence of that text, not only the last one.
            expression = expression.replace("." + ReportingUtil.splitExpression(expression, 2), "");
            Binding columnBinding = column.getBinding().expression(expression);
            BindingImpl binding = parser.parseBinding(columnBinding, expression);
            column.parentFieldType(binding.expression.type.getDataType());
        }
    }

    /**
     * Package-private so the parser can be replaced; init calls it, so an override in a subclass
     * runs before subclass fields are set.
     */
    void setWorkflowParser(Dependencies dependencies) {
        this.parser = new WorkflowParser(dependencies);
    }
    WorkflowParser getWorkflowParser() {
        return parser;
    }

    private String findSourceWorkflowIdInCondition() {
        Condition condition = report.getWhere();
        String wfId = findDataSourceInCondition(condition);
        if (wfId == null) {
            throw new IllegalArgumentException("Could not find case source workflow id in conditions!");
        }
        return wfId;
    }

    /**
     * Searches depth first through nested And conditions and returns the first match; other
     * condition types such as Or are not searched.
     */
    private String findDataSourceInCondition(Condition condition) {
        if (condition == null) {
            return null;
        }
        if (condition instanceof Equals) {
            Binding<?> left = ((Equals) condition).getLeft();
            Binding<?> right = ((Equals) condition).getRight();
            String expression = left.getExpression();
            if (StringUtils.isNotEmpty(expression) && expression.equals("case.sourceWorkflowId")) {
                // Throws ClassCastException when the compared value is not a String.
                return (String) right.getValue();
            }
        } else if (condition instanceof And) {
            List<Condition> conditionList = ((And) condition).getConditions();
            if (conditionList != null) {
                for (Condition current : conditionList) {
                    String result = findDataSourceInCondition(current);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    private WorkflowInstanceImpl loadLatestWorkflowInstance(String wfId) {
        WorkflowInstanceStore store = dependencies.get(WorkflowInstanceStore.class);
        WorkflowInstanceImpl instance = store.getLatestWorkflowInstancesFromSourceWfId(wfId);
        if (instance == null) {
            throw new NotFoundException("Could not find matching wf-instance for selected workflow");
        }
        return instance;
    }
}
