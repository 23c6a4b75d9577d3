/*
 * Builds and runs a MongoDB aggregation pipeline for one selection of a report, then reshapes the
 * returned rows. `generate` finds the selection, builds column descriptors, and adds stages in a
 * fixed order: organization match, variable lookups for filtering, the where match, variable
 * lookups for columns, grouping or sort keys, sort, projection, an optional second grouping and
 * projection pass for transformations, unwinds and a row cap. The rows come from the store that
 * `ReportStoreRegistry` picks for the report source. Date, case-link and money cells are then
 * converted, and referenced users and workflows are side-loaded. Per-report state lives in
 * instance fields that `generate` sets, so `brew` must run first and the helpers only work after
 * `generate` has set `reportImpl`.
 */
package com.zenretor.product.report;

import com.zenretor.Configuration;
import com.zenretor.controllers.model.CaseDetail;
import com.zenretor.model.Organization;
import com.zenretor.model.User;
import com.zenretor.product.db.Aggregation;
import com.zenretor.product.db.Grouping;
import com.zenretor.product.db.Lookup;
import com.zenretor.product.db.Projection;
import com.zenretor.product.db.Query;
import com.zenretor.product.db.Sort;
import com.zenretor.product.db.Unwind;
import com.zenretor.product.db.stores.AbstractStore;
import com.zenretor.product.db.stores.EditorWorkflowStore;
import com.zenretor.product.db.stores.identity.UserStore;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.product.engine.model.EditorWorkflow;
import com.zenretor.product.report.util.ConditionResolver;
import com.zenretor.product.report.util.ReportColumnImplCreator;
import com.zenretor.product.report.util.ReportStoreRegistry;
import com.zenretor.product.report.util.ReportingUtil;
import com.zenretor.product.types.UserIdType;
import com.zenretor.rest.RequestContext;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.model.Money;
import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.types.DateType;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.configuration.Brewable;
import com.zenretor.workflow.impl.configuration.Brewery;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Lists;
import com.zenretor.workflow.impl.util.Time;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bson.types.ObjectId;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives its stores and services through `brew`. It holds the state of a single report run,
 * which is why the `Supplier` below hands out a fresh instance each time.
 */
public class ReportGenerator implements Brewable {
  public static final Logger log = LoggerFactory.getLogger(ReportGenerator.class);

  /**
   * Used to resolve `MongoMapper` and `ReportStoreRegistry`, and passed to the column creator and
   * the condition resolver.
   */
  private Dependencies dependencies;
  /**
   * Built by `init`. Its rows are filled by the store and then changed in place by
   * `retypeObjectsInResultSet`.
   */
  private ReportResult result;
  private String selectionId;
  private Selection selection;
  /**
   * Holds the column list and group-by bindings. Every `fetch*` helper reads it, so none of them
   * work before `generate` assigns it.
   */
  private ReportImpl reportImpl;
  private Report report;
  /**
   * Filled by `convertTransformationInputToProjection` while projections are built. Near the end
   * of the pipeline, each entry becomes an unwind stage that keeps null and empty arrays.
   */
  private final List<String> needsUnwind = new ArrayList<>();
  private Configuration configuration;
  private EditorWorkflowStore editorWorkflowStore;
  private UserStore userStore;



  @Override
  public void brew(Brewery brewery) {
    dependencies = brewery.get(Dependencies.class);
    editorWorkflowStore = brewery.get(EditorWorkflowStore.class);
    userStore = brewery.get(UserStore.class);
    configuration = brewery.get(Configuration.class);
  }

  /**
   * Sets `selectionId` before the selection search because `isSelectionIdPresent` reads the field
   * rather than a parameter.
   */
  private void init(Report report, String selectionId) {
    this.report = report;
    this.result = new ReportResult();
    this.result
            .reportId(report.getId())
            .selectionId(selectionId)
            .timestamp(Time.now());
    this.selectionId = selectionId;
  }

  /**
   * Stage order matters. The filtering variables are projected before the where match so the
   * resolved query can refer to them. The sort comes before the projection, which renames fields
   * to column ids. The limit is the last stage.
   */
  public ReportResult generate(Report report, String selectionId) {
    this.init(report,selectionId);
    final List<Selection> selections = report.getSelections();
    // If several selections share the id, the first one in list order is used.
    final Optional<Selection> optional = selections.stream().filter(this::isSelectionIdPresent).findFirst();
    if(!optional.isPresent()) {
      throw new NotFoundException("Could not find selection with ID "+selectionId+" in report "+report.id);
    }
    selection = optional.get();

    final ReportColumnImplCreator creator = new ReportColumnImplCreator(report, dependencies);
    final List<ReportColumnImpl> reportColumns = creator.createColumnsForSelection(selection);

    // A non-null but empty group-by is still passed to `ReportImpl`. `hasGrouping` below treats
    // empty as no grouping.
    if(report.getGroupBy() != null) {
      this.reportImpl = new ReportImpl(report.getGroupBy());
    } else {
      this.reportImpl = new ReportImpl();
    }
    reportImpl.addColumns(reportColumns);

    // The first match stage limits documents to the report's organization before any lookup or
    // projection runs.
    final Aggregation aggregation = new Aggregation().optionUseCursorAndDisk().match(createQuery(report.getOrganizationId()));


    // The where-clause columns come from the same creator that built the selection columns, so
    // both share the report's bindings.
    final List<ReportColumnImpl> whereClauseColumns = creator.createInformationForWhereClause();

    // This runs before the where match because the where conditions may test variable values, and
    // those only exist as fields after these projection stages.
    this.addVariableValuesForFiltering(aggregation, whereClauseColumns);

    final ConditionResolver resolver = new ConditionResolver(dependencies);
    // The resolver turns the report's where condition into a query over the fields prepared for
    // `whereClauseColumns`. A fresh `Query` is the starting point.
    final Query query = resolver.resolveCondition(report.getWhere(), new Query(), whereClauseColumns);
    aggregation.match(query);

    // check if report has variables or nested values - if yes add the variables to the projection of the aggregation pipe line
    if(reportImpl.hasInstanceVariable() || reportImpl.hasNestedFieldColumns()) {
      addVariableValuesForReportColumns(aggregation);
    }

    // A null or empty group-by means no group stage and the per-row projection form.
    boolean hasGrouping = report.getGroupBy() != null && !report.getGroupBy().isEmpty();

    final Sort orderBy = new Sort();

    if(hasGrouping) {
      // For a table widget, no group stage is added. Each group-by field becomes an ascending sort
      // key instead, and `hasGrouping` is reset so the projection keeps one row per document. For
      // example, a group-by on two bindings yields two sort keys, in binding order.
      if("table".equals(selection.getWidget())) {
        hasGrouping = false;
        for(Binding binding : report.getGroupBy()) {
          String expression = binding.getExpression();
          orderBy.ascending(ReportingUtil.splitExpression(expression));
        }

      } else {
       // Grouped charts collapse documents into one row per group key, as built in
       // `buildGroupingPipeline`.
       final Grouping grouping = buildGroupingPipeline();
        aggregation.group(grouping);
      }
    }



    // The order-by key is appended after any group-by sort keys, so for a table the group fields
    // sort first. Expressions with a `case.`, `task.` or `wfvar.` prefix are split before use;
    // others are used as written.
    if(report.hasOrderBy()) {
      String expression = report.getOrderBy().getExpression();

      if(isSpecial(expression)) {
        expression = ReportingUtil.splitExpression(expression);
      }

      orderBy.ascending(expression);

    } else {
      // Without an order-by, rows are sorted by `_id`. After a group stage, that is the group key
      // document.
      orderBy.ascending("_id");
    }
    aggregation.sort(orderBy);



    // The first projection renames fields to column ids. When a transformation is set, it also
    // computes transformed values such as the calendar week.
    Projection projection = buildProjectionPipeline(hasGrouping);

    aggregation.project(projection.get());

    // With a transformation such as calendarWeek, the first projection computes the transformed
    // value. A second grouping, when a group-by is set, and projection then run with
    // afterTransformation set, so the already-computed fields are copied rather than transformed
    // again.
    if(reportImpl.hasTransformation()) {
      if(report.getGroupBy() != null) {
        final Grouping grouping = buildGroupingPipeline();
        aggregation.group(grouping);
      }
      projection = buildProjectionPipeline(hasGrouping, true);
      aggregation.project(projection);
    }

    // Unwinds for transformed expressions run after the projections, using the expressions that
    // `convertTransformationInputToProjection` recorded.
    if(!needsUnwind.isEmpty()) {
      for(String expression : needsUnwind) {
        aggregation.unwind(new Unwind().path(expression).preserveNullAndEmptyArray(true).get());
      }
    }

    // At most 100 rows come back, so `rowsCount` below never exceeds 100.
    int limitOfDataTransferredBack = 100;
    aggregation.limit(limitOfDataTransferredBack);



    final ReportStoreRegistry registry = dependencies.get(ReportStoreRegistry.class);
    // The collection that is queried depends on the report's `from` value, resolved through the
    // registry.
    final AbstractStore store = registry.getStore(this.report.getFrom());
    this.result.setRows(store.aggregateEntitiesForReport("report-aggregation", aggregation));

    this.result.setRowsCount(this.result.getRows().size());
    this.result.setReportName(report.getName());

    // Cells are converted only after the rows are in the result, because conversion rewrites the
    // row lists in place.
    retypeObjectsInResultSet();

    if(reportImpl.hasTransformation()) {
    }

    // Side-loading reads the workflow id and user id cells of the final rows and always includes
    // the report creator.
    addSideLoadedContent();

    return this.result;
  }

  /**
   * Returns early when no where column refers to a workflow variable or a nested field, so no
   * lookup stages are added. Otherwise it adds the report columns' plain fields, plus
   * `organizationId` and `workflowInstanceId`, to the kept fields. A `$project` stage drops
   * anything not listed, and later stages still need those fields.
   */
  private void addVariableValuesForFiltering(Aggregation aggregation, List<ReportColumnImpl> whereClauseColumns) {
    final PipelineVariableCreator creator = new PipelineVariableCreator(whereClauseColumns);
    if(creator.getNestedVariables().isEmpty() && creator.getVariableIds().isEmpty()){
      return;
    }

    final PipelineVariableCreator creatorForColumns = new PipelineVariableCreator(reportImpl.getColumnList());
    // This writes straight into the creator's set, and the getters return the same sets, so the
    // additions are visible in `addVariableValuesToAggregationProjection`.
    creator.nonVariableExpressions.addAll(creatorForColumns.getNonVariableExpressions());
    creator.nonVariableExpressions.add("organizationId");
    creator.nonVariableExpressions.add("workflowInstanceId");

    addVariableValuesToAggregationProjection(aggregation, creator);
  }

  /**
   * Runs a second time for the display columns when they contain variables or nested fields,
   * producing the same stage pattern for those columns.
   */
  private void addVariableValuesForReportColumns(final Aggregation aggregation) {
    final PipelineVariableCreator creator = new PipelineVariableCreator(reportImpl.getColumnList());
    addVariableValuesToAggregationProjection(aggregation, creator);
  }

  /**
   * Adds stages that turn workflow variables into top-level fields. It joins `workflowInstances`
   * on `workflowInstanceId` and keeps the plain fields and the `variableInstances` array. Each
   * used variable becomes a `$filter` of that array, is unwound, and is then replaced by its
   * `value`. For example, variable `x` becomes `x` = entries with `variableId` `x`, then one entry
   * per row, then `x` = that entry's `value`. Nested columns are then resolved through one lookup
   * per group.
   */
  private void addVariableValuesToAggregationProjection(final Aggregation aggregation, final PipelineVariableCreator creator) {

    Set<String> variableIds = creator.getVariableIds();
    Set<String> nonVariableExpressions = creator.getNonVariableExpressions();
    Set<ReportColumnImpl> nestedVariables = creator.getNestedVariables();

    // Only variable ids and nested base expressions that are not already plain document fields
    // need the join.
    final Set<String> usedVariables = fetchUsedVariables(variableIds, nonVariableExpressions, nestedVariables);
    // Insertion order is kept. `workflowInstanceId` is added so every later projection keeps the
    // join key.
    final Set<String> allVariables = new LinkedHashSet<>(nonVariableExpressions);
    allVariables.addAll(variableIds);
    allVariables.add("workflowInstanceId");

    // When no variable has to be resolved, the join and filter stages are skipped, but the
    // nested-field lookups below still run.
    if(!usedVariables.isEmpty()) {
      // join with case collection to get cases where this variables are in use
      aggregation.lookup(new Lookup().from("workflowInstances").localField("workflowInstanceId").foreignField("_id").as("workflowInstance").get())
                  .unwind(new Unwind().path("workflowInstance").preserveNullAndEmptyArray(true).get());



      Projection projection = new Projection();

      for (String nonVariableExpression : nonVariableExpressions) {
        projection.includeField(nonVariableExpression);
      }

      projection.includeField("variableInstances", "$workflowInstance.variableInstances");
      projection.includeField("workflowInstanceId");

      aggregation.project(projection.get());

      // next step: create the project pipeline stage in the aggregation statement

      projection = new Projection();

      for (String variables : allVariables) {
        projection.includeField(variables);
      }

      // Each filter keeps the array entries whose `variableId` equals the used variable's name.
      // The result is an array, hence the unwind stages that follow.
      for(String usedVariable : usedVariables) {
        projection.includeField(usedVariable, new BasicDBObject("$filter", new BasicDBObject()
                .append("input", "$variableInstances")
                .append("as", "variableInstance")
                .append("cond", new BasicDBObject("$eq", Lists.of("$$variableInstance.variableId", usedVariable)))));
      }

      aggregation.project(projection.get());

      // now unwind each inner array of variables
      for(String usedVariable : usedVariables) {
        // `preserveNullAndEmptyArray` keeps documents that have no instance of the variable. If a
        // variable matches several instances, `$unwind` emits one document per instance.
        aggregation.unwind(new Unwind().path("$" + usedVariable).preserveNullAndEmptyArray(true).get());
      }

      // now -> get values of variables

      // next step: create the project pipeline stage in the aggregation statement
      projection = new Projection();

      for (String variables : allVariables) {
        projection.includeField(variables);
      }

      for(String usedVariable : usedVariables) {
        projection.includeField(usedVariable, "$" + usedVariable + ".value");
      }

      aggregation.project(projection.get());
    }


    // this are nested fields
    final Set<Set<ReportColumnImpl>> groups = buildGroupForNestedVariables(nestedVariables);
    final ReportStoreRegistry registry = dependencies.get(ReportStoreRegistry.class);

    for(Set<ReportColumnImpl> group : groups) {
      // Members of a group share the same base expression, so the first one the iterator yields
      // serves for the lookup key and type.
      final ReportColumnImpl nestedVariable = group.iterator().next();

      if(nestedVariable != null) {

        String expression = ReportingUtil.splitExpression(nestedVariable.getBinding().getExpression());
        final DataType type = getParentTypeOrType(nestedVariable);
        // The registry maps the data type, or its parent type when one is set, to a collection
        // name. The joined document is stored under a field with that same name.
        String source = registry.getNameFromSourceByDataType(type);

        if(source != null) {
          aggregation.lookup(new Lookup().from(source).localField(expression).foreignField("_id").as(source).get())
                     .unwind(new Unwind().path(source).preserveNullAndEmptyArray(true).get());

        } else {
          // must be nested from something other than a variable
          source = expression;
        }

        // Every field known so far is carried along, or it would be lost. Each nested column is
        // written under its random id as `$<source>.<nestedField>`. For example, a source `s` and
        // nested field `f` give `$s.f`.
        Projection projection = new Projection();
        for (String variables : allVariables) {
          projection.includeField(variables);
        }

        for(String usedVariable : usedVariables) {
          projection.includeField(usedVariable);
        }

        for(ReportColumnImpl column : group) {
          String nestedField = column.getNestedField();
          projection.includeField(column.getRandomId(), "$" + source + "." + nestedField);

          // The random id joins `allVariables` so that projections for later groups keep this
          // column's value.
          allVariables.add(column.getRandomId());
        }

        aggregation.project(projection.get());


      }
    }

  }

  /**
   * Groups nested columns for shared lookups. A column joins the current group when its expression
   * equals the outer one, or starts with the outer expression after every occurrence of the outer
   * nested field name is removed. For example, an outer `a.b.f` with nested field `f` gives the
   * prefix `a.b.`, which `a.b.g` matches. A column already grouped never starts a new group.
   */
  private Set<Set<ReportColumnImpl>> buildGroupForNestedVariables(Set<ReportColumnImpl> nestedVariables) {
    Set<Set<ReportColumnImpl>> groups = new LinkedHashSet<>();
    Set<ReportColumnImpl> groupedNestedVariables = new LinkedHashSet<>();
    for(ReportColumnImpl outerNestedVariable : nestedVariables) {
      HashSet<ReportColumnImpl> group = new HashSet<>();
      if(!groupedNestedVariables.contains(outerNestedVariable)) {
        group.add(outerNestedVariable);
        groupedNestedVariables.add(outerNestedVariable);

        String outerExpression = outerNestedVariable.getBinding().getExpression();

        for(ReportColumnImpl innerNestedVariable : nestedVariables) {
          if(!outerNestedVariable.equals(innerNestedVariable)){
            String innerExpression = innerNestedVariable.getBinding().getExpression();
            if(outerExpression.equals(innerExpression)) {
              group.add(innerNestedVariable);
              groupedNestedVariables.add(innerNestedVariable);
            } else {
              // only varInstVal.org for example
              if(innerExpression.startsWith(outerExpression.replace(outerNestedVariable.getNestedField(), ""))) {
                group.add(innerNestedVariable);
                groupedNestedVariables.add(innerNestedVariable);
              }
            }
          }
        }
        groups.add(group);
      }
    }

    return groups;
  }

  /**
   * Collects variable ids and split nested-variable expressions that are not plain document
   * fields. These are the names that need the `workflowInstances` join. Duplicates collapse in the
   * set.
   */
  private Set<String> fetchUsedVariables(Set<String> variableIds, Set<String> nonVariableExpressions, Set<ReportColumnImpl> nestedVariables) {
    final Set<String> usedVariables = new HashSet<>();
    for(String  variableId : variableIds) {
      if(!nonVariableExpressions.contains(variableId)) {
        usedVariables.add(variableId);
      }
    }

    for(ReportColumnImpl nestedVariable : nestedVariables) {
      final String expression = ReportingUtil.splitExpression(nestedVariable.getBinding().getExpression());
      if(!nonVariableExpressions.contains(expression)) {
        usedVariables.add(expression);
      }
    }

    return usedVariables;
  }

  /**
   * Prefers the parent field's type, so a nested column is treated by the type of the object it
   * belongs to. This affects the lookup collection and the money and date detection.
   */
  private DataType getParentTypeOrType(ReportColumnImpl nestedVariable) {
    return (nestedVariable.getParentFieldType() != null) ? nestedVariable.getParentFieldType() : nestedVariable.getDataType();
  }

  /**
   * Only these three prefixes are split in the order-by expression. Others are sorted on as given.
   */
  private boolean isSpecial(String expression) {
    return expression.startsWith("case.") || expression.startsWith("task.") || expression.startsWith("wfvar.");
  }

  /**
   * The group key is a document with one entry per group-by field, read from the split expression
   * path. Columns with an aggregation add an accumulator. Its output is named by the split
   * expression, and it reads from the field, which is itself split first for workflow variables.
   * Matching the aggregation name ignores case. An unknown name throws
   * `UnsupportedOperationException`, and `count` needs no input field.
   */
  private Grouping buildGroupingPipeline() {
    final Grouping grouping = new Grouping();

    BasicDBObject dbo = new BasicDBObject();

    for(Binding binding : report.getGroupBy()) {
      String expression = binding.getExpression();
      dbo.append(ReportingUtil.splitExpression(expression), "$" + ReportingUtil.splitExpression(expression));
    }

    grouping._id(dbo);

    for(ReportColumnImpl property : reportImpl.getColumnList()) {
      if(StringUtil.isNonEmptyString(property.getAggregation())) {
        String expression = property.getBinding().getExpression();
        if(ReportingUtil.isWfVariable(expression)) {
          expression = ReportingUtil.splitExpression(expression);
        }

        switch (property.getAggregation().toLowerCase()) {
          case "count":
            grouping.count(ReportingUtil.splitExpression(expression));
            break;
          case "sum":
            grouping.sum(ReportingUtil.splitExpression(expression), "$" + expression);
            break;
          case "avg":
            grouping.avg(ReportingUtil.splitExpression(expression), "$" + expression);
            break;
          case "min":
            grouping.min(ReportingUtil.splitExpression(expression), "$" + expression);
            break;
          case "max":
            grouping.max(ReportingUtil.splitExpression(expression), "$" + expression);
            break;
          default: throw new UnsupportedOperationException("Aggregation over unsupported function is not allowed.");
        }
      }
    }

    return grouping;
  }

  private Projection buildProjectionPipeline(boolean hasGrouping) {

    return buildProjectionPipeline(hasGrouping, false);
  }

  /**
   * `_id` is dropped unless a column is bound to `case.link`, because the link cell is built from
   * the document id. `afterTransformation` makes the second pass copy fields that the first pass
   * already computed.
   */
  private Projection buildProjectionPipeline(boolean hasGrouping, boolean afterTransformation) {
    final Projection projection = new Projection();

    if(!reportHasCaseLinkColumn()) {
      projection.suppressId();
    }

    if(hasGrouping) {

      buildProjectionPipelineForGrouping(projection, afterTransformation);

    } else {

      buildProjectionPipelineForDefault(projection, afterTransformation);

    }

    return projection;
  }

  /**
   * Output fields are named by column id. A column whose expression, or its split form, equals a
   * group-by expression reads from `_id.<field>`. On the first pass a transformed column gets
   * `$week` of that key. Other columns read the accumulator output or apply their transformation.
   * Missing values become null.
   */
  private void buildProjectionPipelineForGrouping(final Projection projection, boolean afterTransformation) {
    for(ReportColumnImpl reportColumn : reportImpl.getColumnList()) {
      boolean isGroupBy = false;
      final String expression = reportColumn.getBinding().getExpression();
      for (Binding groupByBinding : reportImpl.getGroupBy()) {

        if(expression.equals(groupByBinding.getExpression()) || ReportingUtil.splitExpression(expression).equals(groupByBinding.getExpression())) {
          isGroupBy = true;

          String columnId = reportColumn.getColumnIdAsString();
          if(!afterTransformation && StringUtil.isNonEmptyString(reportColumn.getBinding().getTransformation())) {
            BasicDBObject transformationField = new BasicDBObject("$week", "$_id." + ReportingUtil.splitExpression(expression));
            projection.includeField(columnId, transformationField);
          } else {
            projection.includeFieldWithIfNull(columnId, "_id." + ReportingUtil.splitExpression(expression), null);
          }
          break;
        }


      }
      if(!isGroupBy) {
        final String transformation = reportColumn.getBinding().getTransformation();
        if(!afterTransformation && StringUtil.isNonEmptyString(transformation)) {
          convertTransformationInputToProjection(transformation, expression, projection);
        } else {
          projection.includeFieldWithIfNull("" + reportColumn.getColumnIdAsString(),ReportingUtil.splitExpression(expression), null);
        }
      }

    }
  }

  /**
   * Each column is projected under its column id. `id` is read from `_id`. `link` falls back to
   * `$_id` when absent. Nested columns read the random-id field filled by the nested lookup
   * projection, and every other column reads its split expression, with null for missing values.
   */
  private void buildProjectionPipelineForDefault(final Projection projection, boolean afterTransformation ) {
    List<ReportColumnImpl> propertiesList = reportImpl.getColumnList();
    for (ReportColumnImpl property : propertiesList) {

        String expression = ReportingUtil.splitExpression(property.getBinding().getExpression());
        if(expression.equals("id")) {
          projection.excludeField("_id");
          expression = "_" + expression;
        }
        final String transformation = property.getBinding().getTransformation();
        final Integer columnId = property.getColumnId();

        if(!afterTransformation && StringUtil.isNonEmptyString(transformation)) {
          convertTransformationInputToProjection(transformation, expression, projection);
        } else {

          if(expression.equals("link")) {
            projection.excludeField("_id");
            projection.includeFieldWithIfNull("" + columnId,expression, "$_id");
          } else if(property.getNestedField() != null) {

            projection.includeFieldWithIfNull("" + columnId, property.getRandomId(), null);
          } else {
            projection.includeFieldWithIfNull("" + columnId,expression, null);
          }
        }
    }
  }

  /**
   * Only `calendarWeek` is handled: the field is replaced by its `$week` and the expression is
   * queued for an unwind stage. Any other value throws `UnsupportedOperationException`.
   */
  private void convertTransformationInputToProjection(String transformation, String expression, Projection projection) {
    String field = ReportingUtil.splitExpression(expression);
    switch (transformation) {
      case "calendarWeek":
        projection.includeField(field, new BasicDBObject("$week", "$" + field));
        needsUnwind.add(expression);
        break;
      default:
        throw new UnsupportedOperationException("Transformation " + transformation + " is not supported!");
    }
  }

  private Query createQuery(ObjectId organizationId) {
    return new Query().organizationId(organizationId);
  }

  /**
   * Returns early when no column needs conversion, so the request context is not touched for plain
   * reports. Date cells are mapped to `LocalDateTime`, and the case-link cell holding an id is
   * turned into a case link. A non-nested money cell stored as a document is mapped to `Money`;
   * nested money values such as `amount` stay as returned.
   */
  private void retypeObjectsInResultSet() {
    Integer caseLinkColumnId = fetchCaseLinkColumnId();
    List<ReportColumnImpl> moneyTypeColumns = fetchMoneyTypeColumns();
    List<Integer> dateTypeColumnIds = fetchDateTypeColumnIds();

    if(caseLinkColumnId == null && moneyTypeColumns.isEmpty() && dateTypeColumnIds.isEmpty()) {
      return;
    }

    // get organization information from request context for case link building
    Organization organization = RequestContext.current().getAuthenticatedOrganization();
    MongoMapper mapper = dependencies.get(MongoMapper.class);


    for(final List<Object> rowContent : this.result.getRows()) {

      // date types
      for(Integer columnId : dateTypeColumnIds) {
        // Cells are addressed by column id used as a list index. This relies on the store laying
        // out each row in column-id positions.
        final Object columnContent = rowContent.get(columnId); // get date string
        if(columnContent != null) {
          rowContent.set(columnId, mapper.read(columnContent, LocalDateTime.class));
        }
      }

      // if column contains case.link - build link
      if(caseLinkColumnId != null) {
        // The link column's cell holds the document id projected for the link. Null cells are left
        // as they are.
        ObjectId caseId = (ObjectId) rowContent.get(caseLinkColumnId);
        if (caseId != null) {
          rowContent.set(caseLinkColumnId, CaseDetail.getLink(caseId, organization, configuration));
        }
      }

      // if column contains money type - build Money type out of it
      for(ReportColumnImpl moneyTypeColumn : moneyTypeColumns) {
        final Object columnContent = rowContent.get(moneyTypeColumn.getColumnId());
        if (columnContent != null) {
          if(moneyTypeColumn.getNestedField() == null && columnContent instanceof BasicDBObject) {
            BasicDBObject dbObject = (BasicDBObject) columnContent;
            rowContent.set(moneyTypeColumn.getColumnId(), mapper.read(dbObject, Money.class));
          } else {
            if("amount".equals(moneyTypeColumn.getNestedField())) {
              rowContent.set(moneyTypeColumn.getColumnId(), columnContent);
            } else {
              rowContent.set(moneyTypeColumn.getColumnId(), columnContent);
            }
          }

        }
      }


    }
  }

  private boolean reportHasMoneyTypeVariable() {
    return !fetchMoneyTypeColumnIds().isEmpty();
  }

  private List<Integer> fetchMoneyTypeColumnIds() {
    final List<Integer> columnIds = new ArrayList<>();
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if(getParentTypeOrType(column) instanceof MoneyType) {
        columnIds.add(column.getColumnId());
      }
    }

    return columnIds;
  }

  private List<ReportColumnImpl> fetchMoneyTypeColumns() {
    final List<ReportColumnImpl> columns = new ArrayList<>();
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if(getParentTypeOrType(column) instanceof MoneyType) {
        columns.add(column);
      }
    }

    return columns;
  }


  private boolean reportHasDateTypeColumn() {
    return !fetchDateTypeColumnIds().isEmpty();
  }

  /**
   * Transformed date columns are excluded, because a transformation such as `calendarWeek` yields
   * a number rather than a date string.
   */
  private List<Integer> fetchDateTypeColumnIds() {
    final List<Integer> columnIds = new ArrayList<>();
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if(getParentTypeOrType(column) instanceof DateType && !StringUtil.isNonEmptyString(column.getBinding().getTransformation())) {
        columnIds.add(column.getColumnId());
      }
    }

    return columnIds;
  }


  private boolean reportHasCaseLinkColumn() {
    return fetchCaseLinkColumnId() != null;
  }

  /**
   * Returns the first column bound exactly to `case.link`, or null when no column is, which is
   * what `reportHasCaseLinkColumn` tests.
   */
  private Integer fetchCaseLinkColumnId() {
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if("case.link".equals(column.getBinding().getExpression())) {
        return column.getColumnId();
      }
    }

    return null;
  }

  private boolean reportHasWorkflowIdColumn() {
    return fetchWorkflowIdColumnId() != null;
  }

  /**
   * Returns the first column bound to `case.sourceWorkflowId`. Its cells drive workflow
   * side-loading.
   */
  private Integer fetchWorkflowIdColumnId() {
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if("case.sourceWorkflowId".equals(column.getBinding().getExpression())) {
        return column.getColumnId();
      }
    }

    return null;
  }

  private boolean reportHasUserIdTypeColumn() {
    return !fetchUserIdTypeColumnIds().isEmpty();
  }

  /**
   * Unlike the money and date checks, this uses the column's own data type, not the parent type.
   */
  private List<Integer> fetchUserIdTypeColumnIds() {
    final List<Integer> columnIds = new ArrayList<>();
    for(ReportColumnImpl column : reportImpl.getColumnList()) {
      if(column.getDataType() instanceof UserIdType) {
        columnIds.add(column.getColumnId());
      }
    }

    return columnIds;
  }

  /**
   * Collects workflow ids and user ids from every row. The report creator's id is always added, so
   * the user lookup runs even when no column holds user ids. Workflows are looked up only when at
   * least one id was collected.
   */
  private void addSideLoadedContent() {
    final Set<ObjectId> userIds = new HashSet<>();
    final Set<ObjectId> wfIds = new HashSet<>();

    Integer workflowIdColumnId = fetchWorkflowIdColumnId();
    List<Integer> userTypeColumnIds = fetchUserIdTypeColumnIds();

    if(workflowIdColumnId != null || !userTypeColumnIds.isEmpty()) {
      for (final List<Object> rowContent : this.result.getRows()) {
        if (workflowIdColumnId != null) {
          wfIds.add(getObjectIdFromContent(rowContent.get(workflowIdColumnId)));
        }

        for(Integer userTypeColumnId : userTypeColumnIds) {
          userIds.add(getObjectIdFromContent(rowContent.get(userTypeColumnId)));
        }
      }
    }

    userIds.add(report.getCreatorId());

    addSideLoadedUsers(userIds);
    addSideLoadedWorkflows(wfIds);
  }

  /**
   * Parses strings as `ObjectId`, returning null for text that is not a valid id. Other values are
   * cast, so a null cell yields null.
   */
  private ObjectId getObjectIdFromContent(final Object object) {
    try {
      final ObjectId objectId;

      if (object instanceof String) {
        objectId = new ObjectId((String) object);
      } else {
        objectId = (ObjectId) object;
      }

      return objectId;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Users are keyed by the string form of their id, matching how the client reads side-loaded
   * maps.
   */
  private void addSideLoadedUsers(final Set<ObjectId> userIds) {

    if(!userIds.isEmpty()) {
      final List<User> users = this.userStore.findStubByIds(userIds);
      final Map<String,User> userMap = new HashMap<>();
      for(User user : users) {
        userMap.put(user.id.toString(), user);
      }

      this.result.setUsers(userMap);
    }
  }

  private void addSideLoadedWorkflows(final Set<ObjectId> wfIds) {

    if(!wfIds.isEmpty()) {
      // The workflow lookup is scoped to the report's organization.
      final List<EditorWorkflow> workflows = this.editorWorkflowStore.findByIds(this.report.organizationId, wfIds);
      final Map<String,EditorWorkflow> workflowMap = new HashMap<>();
      for(EditorWorkflow workflow : workflows) {
        workflowMap.put(workflow.getId().toString(), workflow);
      }

      this.result.setWorkflows(workflowMap);
    }
  }

  /**
   * Used as the stream filter in `generate`. It compares against the field that `init` set.
   */
  private boolean isSelectionIdPresent(final Selection selection) {
    return selection.getId().equals(this.selectionId);
  }

  /**
   * Sorts columns into three sets. Workflow variables without a nested field go to `variableIds`.
   * Nested workflow variables go to `nestedVariables`. Nested plain fields go to both
   * `nestedVariables` and `nonVariableExpressions`, and all other columns go to
   * `nonVariableExpressions`. The getters return the live sets, not copies.
   */
  private static class PipelineVariableCreator {
    private final List<ReportColumnImpl> properties;
    private final Set<String> variableIds = new HashSet<>();
    private final Set<String> nonVariableExpressions = new HashSet<>();
    private final Set<ReportColumnImpl> nestedVariables = new HashSet<>();

    PipelineVariableCreator(final List<ReportColumnImpl> properties) {
      this.properties = properties;
      createPipelineVariableLists();
    }

    private void createPipelineVariableLists() {
      // first collect all variables that have to be present in the pipeline, distinguish between variables and values as well
      for (ReportColumnImpl property : this.properties) {
        final String expression = property.getBinding().getExpression();
        if (ReportingUtil.isWfVariable(expression) && property.getNestedField() == null) {
          final String variableId = ReportingUtil.splitExpression(expression);
          this.variableIds.add(variableId);
        } else if (ReportingUtil.isWfVariable(expression) && property.getNestedField() != null) {
          this.nestedVariables.add(property);

        } else if(property.getNestedField() != null) {
          nestedVariables.add(property);
          nonVariableExpressions.add(ReportingUtil.splitExpression(expression));
        } else {
          nonVariableExpressions.add(ReportingUtil.splitExpression(expression));
        }
      }
    }

    public Set<String> getVariableIds() {
      return this.variableIds;
    }


    public Set<String> getNonVariableExpressions() {
      return this.nonVariableExpressions;
    }

    public Set<ReportColumnImpl> getNestedVariables() {
      return this.nestedVariables;
    }
  }


  /**
   * Not a singleton: each `supply` returns a new generator, because the generator keeps one report
   * run's state in its fields.
   */
  public static class Supplier implements com.zenretor.workflow.impl.configuration.Supplier {
    @Override
    public Object supply(Brewery brewery) {
      return new ReportGenerator();
    }

    @Override
    public boolean isSingleton() {
      return false;
    }
  }
}
