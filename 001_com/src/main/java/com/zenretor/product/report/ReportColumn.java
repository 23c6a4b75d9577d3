package com.zenretor.product.report;

import com.zenretor.workflow.api.workflow.Binding;

/**
 * A column of a report selection as stored with the report: a name, the binding of the shown value
 * and an optional aggregation.
 */
public class ReportColumn {
  protected String name;
  protected Binding binding;
  protected String aggregation;

  public String getName() {
    return name;
  }

  public ReportColumn name(String name) {
    this.name = name;
    return this;
  }

  public Binding getBinding() {
    return binding;
  }

  public ReportColumn binding(Binding binding) {
    this.binding = binding;
    return this;
  }

  public String getAggregation() {
    return aggregation;
  }

  public ReportColumn aggregation(String aggregation) {
    this.aggregation = aggregation;
    return this;
  }
}
