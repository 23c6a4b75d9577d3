/*
 * Wraps a ReportColumn with extra details for report processing. Binding, aggregation and name are
 * read from and written to the wrapped column, so changes made here show up in that column too.
 * dataType, nestedField, parentFieldType and columnId live only in this wrapper. Each instance
 * gets its own random id at construction.
 */
package com.zenretor.product.report;

import com.zenretor.workflow.api.types.DataType;
import com.zenretor.workflow.api.workflow.Binding;

import org.bson.types.ObjectId;

public class ReportColumnImpl {
  private ReportColumn column;
  private DataType dataType;
  private String nestedField;
  private DataType parentFieldType;
  /**
   * Generated per instance, so two wrappers of the same column still give different ids.
   */
  private ObjectId randomId;
  private Integer columnId;


  /**
   *
   * @param column is the report column wrapped by this object. The dataType is initially null.
   */
  public ReportColumnImpl(ReportColumn column, Integer columnId) {
    this.column = column;
    this.columnId = columnId;
    this.randomId = new ObjectId();
  }

  public Binding getBinding() {
    return column.getBinding();
  }

  /**
   * Writes through to the wrapped column, which must be non-null since the constructor doesn't
   * check it.
   */
  public ReportColumnImpl binding(Binding binding) {
    column.binding(binding);
    return this;
  }

  public void setBinding(Binding binding) {
    column.binding(binding);
  }

  public DataType getDataType() {
    return dataType;
  }

  public ReportColumnImpl dataType(DataType dataType) {
    this.dataType = dataType;
    return this;
  }

  public void setDataType(DataType dataType) {
    this.dataType = dataType;
  }

  public String getAggregation() {
    return column.getAggregation();
  }

  public ReportColumnImpl aggregation(String aggregation) {
    column.aggregation(aggregation);
    return this;
  }

  public void setAggregation(String aggregation) {
    column.aggregation(aggregation);
  }

  public String getName() {
    return column.getName();
  }

  public ReportColumnImpl name(String name) {
    column.name(name);
    return this;
  }

  public void setName(String name) {
    column.name(name);
  }

  public String getNestedField() {
    return this.nestedField;
  }

  public ReportColumnImpl nestedField(String nestedField) {
    this.nestedField = nestedField;
    return this;
  }

  public void setNestedField(String nestedField) {
    this.nestedField = nestedField;
  }

  public DataType getParentFieldType() {
    return this.parentFieldType;
  }

  public ReportColumnImpl parentFieldType(DataType parentFieldType) {
    this.parentFieldType = parentFieldType;
    return this;
  }

  public void setParentFieldType(DataType parentFieldType) {
    this.parentFieldType = parentFieldType;
  }

  public String getRandomId() {
    return this.randomId.toString();
  }

  public Integer getColumnId() {
    return columnId;
  }

  /**
   * A null columnId gives the text "null", as String.valueOf does for a null Integer; 7 gives "7".
   */
  public String getColumnIdAsString() {
    return String.valueOf(columnId);
  }

  /**
   * Unlike the other setters this returns the wrapper, so it can be chained.
   */
  public ReportColumnImpl setColumnId(Integer id) {
    this.columnId = id;
    return this;
  }
}
