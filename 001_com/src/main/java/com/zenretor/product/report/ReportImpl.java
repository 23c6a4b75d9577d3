package com.zenretor.product.report;

import com.zenretor.product.report.util.ReportRowDescriptor;
import com.zenretor.product.report.util.ReportingUtil;
import com.zenretor.util.StringUtil;
import com.zenretor.workflow.api.workflow.Binding;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the report implementation class, designed to hold properties for a given report.
 * These include columns, group-by bindings and a row descriptor.
 *
 * ReportColumnImpl wraps a ReportColumn with additional properties, and this report holds these in a map.
 */
public class ReportImpl {

  /**
   * Insertion order is kept, so getColumnList and the flag scans follow the order in which columns
   * were added.
   */
  private Map<String, ReportColumnImpl> columnsByName = new LinkedHashMap<>(); // one-to-one with ReportColumns (but with more properties)
  private List<Binding> groupBy;
  private ReportRowDescriptor descriptor = new ReportRowDescriptor();
  private Boolean hasTransformation;
  private Boolean hasInstanceVariable;
  private Boolean hasNestedFieldColumns;
  private String firstTransformation;


  public ReportImpl() {
    this.groupBy = new ArrayList<>();
  }

  public ReportImpl(List<Binding> groupBy) {
    this.groupBy = groupBy;
  }

  /**
   * Convenience method for adding a list of ReportColumnImpl objects to the object.
   * @param columns the columns to add, keyed by their expression plus nested field
   * @return this report
   */
  public ReportImpl addColumns(List<ReportColumnImpl> columns) {
    // Key is the binding expression, plus "." and the nested field when one is set. For example,
    // "a" with nested field "b" becomes "a.b". A column with an equal key replaces the earlier map
    // entry, but it is still added to the descriptor.
    for (ReportColumnImpl property : columns) {
      String nestedField = property.getNestedField() != null ? ("." + property.getNestedField()) : "";
      String mapIdentifier = property.getBinding().getExpression() + nestedField;
      this.columnsByName.put(mapIdentifier, property);
      this.descriptor.addColumnDefinition(property);
    }
    return this;
  }

  /**
   * Convenience method for adding a single property to the list of properties
   * @param name the column's name, passed explicitly here as opposed to taking the name from the column, so we
   *             can have nested fields
   * @param column a ReportColumnImpl object
   * @return this report
   */
  public ReportImpl addColumn(String name, ReportColumnImpl column) {
    // The caller picks the key, and an equal key replaces the earlier column.
    this.columnsByName.put(name, column);
    this.descriptor.addColumnDefinition(column);
    return this;
  }

  public List<ReportColumnImpl> getColumnList() {
    // Returns a copy, so changes to the returned list do not touch the map.
    return new ArrayList<>(this.columnsByName.values());
  }

  public List<Binding> getGroupBy() {
    return groupBy;
  }

  public ReportImpl setGroupBy(List<Binding> groupBy) {
    this.groupBy = groupBy;
    return this;
  }

  public ReportRowDescriptor getDescriptor() {
    return this.descriptor;
  }

  public String getFirstTransformation() {
    return this.firstTransformation;
  }

  /**
   * Computed once and cached; columns added later are not seen. firstTransformation is set only by
   * this scan, so it stays null until this method has run.
   */
  public boolean hasTransformation() {
    if (this.hasTransformation == null) {
      this.hasTransformation = false;
      for (ReportColumnImpl reportColumnImpl : getColumnList()) {
        String transformation = reportColumnImpl.getBinding().getTransformation();
        // Null or empty transformations are skipped; the first non-empty one in column order is
        // kept.
        if (!StringUtil.isNonEmptyString(transformation)) {
          continue;
        }
        this.hasTransformation = true;
        this.firstTransformation = transformation;
        break;
      }
    }
    return this.hasTransformation;
  }

  /**
   * Cached after the first call, like hasTransformation; true if any column expression is a
   * workflow variable according to ReportingUtil.
   */
  public boolean hasInstanceVariable() {
    if (this.hasInstanceVariable == null) {
      this.hasInstanceVariable = false;
      for (ReportColumnImpl reportColumnImpl : getColumnList()) {
        String expression = reportColumnImpl.getBinding().getExpression();
        if (!ReportingUtil.isWfVariable(expression)) {
          continue;
        }
        this.hasInstanceVariable = true;
        break;
      }
    }
    return this.hasInstanceVariable;
  }

  /**
   * Cached after the first call; true if any column has a non-null nested field, even an empty
   * one.
   */
  public boolean hasNestedFieldColumns() {
    if (this.hasNestedFieldColumns == null) {
      this.hasNestedFieldColumns = false;
      for (ReportColumnImpl reportColumnImpl : getColumnList()) {
        if (reportColumnImpl.getNestedField() == null) {
          continue;
        }
        this.hasNestedFieldColumns = true;
        break;
      }
    }
    return this.hasNestedFieldColumns;
  }
}
