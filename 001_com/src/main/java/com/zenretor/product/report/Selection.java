/*
 * Describes one view of a report: an id that Report.hasSelection matches against, a widget type,
 * and an ordered list of columns. The column helpers build a ReportColumn with a name and a
 * Binding on the property expression, plus an optional aggregation, and append it.
 */
package com.zenretor.product.report;

import com.zenretor.workflow.api.workflow.Binding;

import java.util.ArrayList;
import java.util.List;

public class Selection {
  protected String id;
  protected String widget;
  protected List<ReportColumn> columns;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Selection id(String id) {
    this.id = id;
    return this;
  }

  public String getWidget() {
    return widget;
  }

  public void setWidget(String widget) {
    this.widget = widget;
  }

  public Selection widget(String widget) {
    this.widget = widget;
    return this;
  }

  public List<ReportColumn> getColumns() {
    return columns;
  }

  public void setColumns(List<ReportColumn> columns) {
    this.columns = columns;
  }

  public Selection columns(List<ReportColumn> columns) {
    this.columns = columns;
    return this;
  }

  /**
   * Creates the list on first use; columns(List) replaces it instead.
   */
  public Selection column(ReportColumn column) {
    if (columns == null)
      columns = new ArrayList<>();
    columns.add(column);
    return this;
  }

  /**
   * Adds a column with no aggregation.
   */
  public Selection column(String name, String property) {
    column(new ReportColumn().name(name).binding(new Binding<>().expression(property)));
    return this;
  }

  public Selection column(String name, String property, String aggregation) {
    column(new ReportColumn().name(name).binding(new Binding<>().expression(property)).aggregation(aggregation));
    return this;
  }

  public interface Widgets {

    String TABLE = "table";

    String PIE = "pie";

    String CHART = "chart";

  }
}
