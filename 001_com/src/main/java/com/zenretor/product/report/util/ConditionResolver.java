/*
 * Turns a workflow condition tree into filters on a Query, and lists the bindings a condition
 * refers to. resolveCondition dispatches on the condition's class and maps the left binding's
 * expression to a stored field name through the where-clause report columns. It reads the right
 * side from its value or else its template, then adds one comparison; And and Or recurse with a
 * fresh Query per child and join the results. Equality filters convert date and money values
 * first, while other comparisons pass values through. resolveWhereBindings walks the same tree and
 * collects the left bindings.
 */
package com.zenretor.product.report.util;

import com.zenretor.product.condition.IsAfter;
import com.zenretor.product.condition.IsBefore;
import com.zenretor.product.condition.IsFuture;
import com.zenretor.product.condition.IsPast;
import com.zenretor.product.db.Query;
import com.zenretor.product.engine.MongoMapper;
import com.zenretor.product.report.ReportColumnImpl;
import com.zenretor.workflow.api.Dependencies;
import com.zenretor.workflow.api.condition.And;
import com.zenretor.workflow.api.condition.Comparator;
import com.zenretor.workflow.api.condition.Condition;
import com.zenretor.workflow.api.condition.Contains;
import com.zenretor.workflow.api.condition.ContainsIgnoreCase;
import com.zenretor.workflow.api.condition.Equals;
import com.zenretor.workflow.api.condition.GreaterThan;
import com.zenretor.workflow.api.condition.GreaterThanOrEqual;
import com.zenretor.workflow.api.condition.HasNoValue;
import com.zenretor.workflow.api.condition.HasValue;
import com.zenretor.workflow.api.condition.IsFalse;
import com.zenretor.workflow.api.condition.IsTrue;
import com.zenretor.workflow.api.condition.LessThan;
import com.zenretor.workflow.api.condition.LessThanOrEqual;
import com.zenretor.workflow.api.condition.NotContains;
import com.zenretor.workflow.api.condition.NotContainsIgnoreCase;
import com.zenretor.workflow.api.condition.NotEquals;
import com.zenretor.workflow.api.condition.Or;
import com.zenretor.workflow.api.condition.SingleBindingCondition;
import com.zenretor.workflow.api.types.MoneyType;
import com.zenretor.workflow.api.workflow.Binding;
import com.zenretor.workflow.impl.exceptions.NotFoundException;
import com.zenretor.workflow.impl.util.Time;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.joda.time.LocalDateTime;

public class ConditionResolver {

  /**
   * Used only to look up the MongoMapper that serializes money values.
   */
  private final Dependencies dependencies;

  public ConditionResolver(Dependencies dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Mutates and returns the query passed in. A leaf condition adds nothing when its left
   * expression is empty or its right binding is null. whereClauseColumns must hold a column for
   * every non-empty left expression, or the lookup throws NotFoundException.
   */
  public Query resolveCondition(Condition condition, Query query, List<ReportColumnImpl> whereClauseColumns) {
    // A null condition leaves the query as it is; inside And or Or, this turns the child into an
    // empty fresh Query that is still added to the list.
    if (condition == null) {
      return query;
    }
    // The instanceof chain takes the first matching branch, so a condition that is an instance of
    // several listed classes is handled by the earliest one. A class not listed here leaves the
    // query unchanged.
    if (condition instanceof IsFalse){
      Binding<?> left = ((IsFalse) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        // IsFalse is written as not-equal to true rather than as equal to false.
        query.notEqual(expression, true);
      }
    } else if (condition instanceof IsTrue) {
      Binding<?> left = ((IsTrue) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        query.equal(expression, true);
      }
    } else if (condition instanceof HasValue) {
      Binding<?> left = ((HasValue) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        query.exists(expression);
      }
    } else if (condition instanceof HasNoValue) {
      Binding<?> left = ((HasNoValue) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        query.doesNotExist(expression);
      }
    } else if (condition instanceof IsFuture) {
      Binding<?> left = ((IsFuture) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        // The current time is read once, when the query is built, and turned into a
        // java.util.Date. The filter therefore compares against that fixed instant, not against
        // the time the query later runs.
        query.gt(expression, Time.now().toDate());
      }
    } else if (condition instanceof IsPast) {
      Binding<?> left = ((IsPast) condition).getLeft();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression)) {
        query.lt(expression, Time.now().toDate());
      }
    } else if (condition instanceof NotEquals) {
      Binding<?> left = ((NotEquals) condition).getLeft();
      Binding<?> right = ((NotEquals) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        // Equality uses the converted value, so a LocalDateTime becomes a Date and a money value
        // is written through MongoMapper before the comparison is added.
        Object filterValue = fetchFilterValueWithCorrectType(right);
        query.notEqual(expression, filterValue);
      }
    } else if (condition instanceof Equals) {
      Binding<?> left = ((Equals) condition).getLeft();
      Binding<?> right = ((Equals) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        Object filterValue = fetchFilterValueWithCorrectType(right);
        query.equal(expression, filterValue);
      }
    } else if (condition instanceof NotContains) {
      Binding<?> left = ((Contains) condition).getLeft();
      Binding<?> right = ((Contains) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.notContains(expression, String.valueOf(getFilterValue(right)));
      }
    } else if (condition instanceof Contains) {
      Binding<?> left = ((Contains) condition).getLeft();
      Binding<?> right = ((Contains) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        // String.valueOf gives the text form of any value, and the string "null" when both value
        // and template are null.
        query.contains(expression, String.valueOf(getFilterValue(right)));
      }
    } else if (condition instanceof NotContainsIgnoreCase) {
      Binding<?> left = ((NotContainsIgnoreCase) condition).getLeft();
      Binding<?> right = ((NotContainsIgnoreCase) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.notContainsIgnoreCase(expression, String.valueOf(getFilterValue(right)));
      }
    } else if (condition instanceof ContainsIgnoreCase) {
      Binding<?> left = ((ContainsIgnoreCase) condition).getLeft();
      Binding<?> right = ((ContainsIgnoreCase) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.containsIgnoreCase(expression, String.valueOf(getFilterValue(right)));
      }
    } else if (condition instanceof IsBefore) {
      Binding<?> left = ((IsBefore) condition).getLeft();
      Binding<?> right = ((IsBefore) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        // The right value must be a LocalDateTime or null: another type throws ClassCastException,
        // and null skips the filter.
        LocalDateTime value = (LocalDateTime)getFilterValue(right);
        if (value != null) {
          query.lt(expression, value.toDate());
        }
      }
    } else if (condition instanceof IsAfter) {
      Binding<?> left = ((IsAfter) condition).getLeft();
      Binding<?> right = ((IsAfter) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        LocalDateTime value = (LocalDateTime)getFilterValue(right);
        if (value != null) {
          query.gt(expression, value.toDate());
        }
      }
    } else if (condition instanceof LessThan) {
      Binding<?> left = ((LessThan) condition).getLeft();
      Binding<?> right = ((LessThan) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        // Ordering comparisons pass the raw value, without the date or money conversion that
        // Equals and NotEquals apply.
        query.lt(expression, getFilterValue(right));
      }
    } else if (condition instanceof LessThanOrEqual) {
      Binding<?> left = ((LessThanOrEqual) condition).getLeft();
      Binding<?> right = ((LessThanOrEqual) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.lte(expression, getFilterValue(right));
      }
    } else if (condition instanceof GreaterThan) {
      Binding<?> left = ((GreaterThan) condition).getLeft();
      Binding<?> right = ((GreaterThan) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.gt(expression, getFilterValue(right));
      }
    } else if (condition instanceof GreaterThanOrEqual) {
      Binding<?> left = ((GreaterThanOrEqual) condition).getLeft();
      Binding<?> right = ((GreaterThanOrEqual) condition).getRight();
      String expression = getExpressionString(left, whereClauseColumns);
      if (StringUtils.isNotEmpty(expression) && right != null) {
        query.gte(expression, getFilterValue(right));
      }
    } else if (condition instanceof And) {
      // Each child is resolved into its own new Query so its filters stay separate, then the list
      // is joined onto this query. A null child list adds nothing, while an empty list still calls
      // and with no entries.
      List<Query> conditions = new ArrayList<>();
      List<Condition> conditionList = ((And) condition).getConditions();
      if (conditionList != null) {
        conditions.addAll(conditionList.stream()
                                       .map(currentCondition -> resolveCondition(currentCondition, new Query(), whereClauseColumns))
                                       .collect(Collectors.toList()));
        query.and(conditions);
      }
    } else if (condition instanceof Or) {
      List<Query> conditions = new ArrayList<>();
      List<Condition> conditionList = ((Or) condition).getConditions();
      if (conditionList != null) {
        conditions.addAll(conditionList.stream()
                                       .map(currentCondition -> resolveCondition(currentCondition, new Query(), whereClauseColumns))
                                       .collect(Collectors.toList()));
        // Same steps as And, with the child queries joined by or.
        query.or(conditions);
      }
    }
    return query;
  }

  /**
   * The LocalDateTime check comes first, so a date value becomes a Date even when the binding's
   * type is MoneyType. Money values are serialized with MongoMapper, and anything else is returned
   * as read.
   */
  private Object fetchFilterValueWithCorrectType(Binding<?> right) {
    Object filterValue = getFilterValue(right);
    if (filterValue instanceof LocalDateTime) {
      filterValue = ((LocalDateTime) filterValue).toDate();
    } else if (right.getType() instanceof MoneyType) {
      MongoMapper mapper = dependencies.get(MongoMapper.class);
      filterValue = mapper.write(filterValue);
    }
    return filterValue;
  }

  /**
   * Prefers the bound value and falls back to the template, so a binding with neither yields null.
   */
  private Object getFilterValue(Binding<?> right) {
    if (right.getValue() != null) {
      return right.getValue();
    } else {
      return right.getTemplate();
    }
  }

  /**
   * Returns an empty or null expression unchanged, which makes every caller skip its filter. For a
   * non-empty expression the matching column decides: a column with a nested field is queried by
   * its random id, otherwise by ReportingUtil.splitExpression of the expression.
   */
  private String getExpressionString(Binding<?> left, List<ReportColumnImpl> whereClauseColumns) {
    String expression = left.getExpression();
    if (StringUtils.isNotEmpty(expression)) {
      ReportColumnImpl column = fetchRandomIdForWhereClauseExpression(expression, whereClauseColumns);
      if (StringUtils.isNotEmpty(column.getNestedField())) {
        return column.getRandomId();
      } else {
        return ReportingUtil.splitExpression(expression);
      }
    }
    return expression;
  }

  /**
   * Linear search by exact, case-sensitive match against each column's binding expression; if
   * several columns match, the first in list order wins. Every column must have a binding. No
   * match throws NotFoundException, which aborts the whole resolveCondition call.
   */
  private ReportColumnImpl fetchRandomIdForWhereClauseExpression(String expression, List<ReportColumnImpl> whereClauseColumns) {
    for (ReportColumnImpl column : whereClauseColumns) {
      if (expression.equals(column.getBinding().getExpression())) {
        return column;
      }
    }
    throw new NotFoundException("Could not find ColumnImpl for where condition building");
  }


  /**
   * Returns all Bindings contained in a where conditions.
   *
   * @param condition which should be processed
   * @param bindings list the found bindings are added to
   * @return the given bindings list
   */
  List<Binding> resolveWhereBindings(Condition condition, List<Binding> bindings) {
    // A null condition adds nothing and hands back the list untouched.
    if (condition == null) {
      return bindings;
    }
    // Only left bindings are collected, never the right side. Bindings with an empty expression
    // are left out, and duplicates are kept.
    if (condition instanceof Comparator) {
      Binding<?> left = ((Comparator) condition).getLeft();
      if (StringUtils.isNotEmpty(left.getExpression())) {
        bindings.add(left);
      }
    } else if (condition instanceof SingleBindingCondition) {
      Binding<?> left = ((SingleBindingCondition) condition).getLeft();
      if (StringUtils.isNotEmpty(left.getExpression())) {
        bindings.add(left);
      }
    } else if (condition instanceof And) {
      List<Condition> conditionList = ((And) condition).getConditions();
      if (conditionList != null) {
        for (Condition currentCondition : conditionList) {
          // Recursion appends into the same list in depth-first order; for example, an And of a
          // comparator on a and an Or holding single-binding conditions on b and on an empty
          // expression yields [a, b].
          resolveWhereBindings(currentCondition, bindings);
        }
      }
    } else if (condition instanceof Or) {
      List<Condition> conditionList = ((Or) condition).getConditions();
      if (conditionList != null) {
        for (Condition currentCondition : conditionList) {
          resolveWhereBindings(currentCondition, bindings);
        }
      }
    }
    return bindings;
  }

}
