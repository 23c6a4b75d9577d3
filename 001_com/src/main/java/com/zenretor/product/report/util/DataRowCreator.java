package com.zenretor.product.report.util;

import com.zenretor.product.report.ReportImpl;
import com.zenretor.product.report.dataRowCreator.intervals.Interval;
import com.zenretor.product.report.dataRowCreator.intervals.IntervalFactory;
import com.zenretor.workflow.api.types.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a series of values from start to end for one data type.
 */
public class DataRowCreator {

  private DataType type;
  private Interval interval;

  private ReportImpl properties;



  public DataRowCreator(DataType type, ReportImpl properties) {
    this.type = type;
    this.properties = properties;

  }


  /**
   * Same as the four-argument form with a null unit.
   */
  public List<Object> createSeries(Object start, Object end, Object stepLength) {
    return createSeries(start, end, stepLength, null);
  }


  /**
   * Creates a fresh interval on every call, so earlier state is not reused. The loop adds each
   * value from start until end is met or passed.
   */
  public List<Object> createSeries(Object start, Object end, Object stepLength, Object unit) {
    List<Object> rows = new ArrayList<>();
    this.interval = IntervalFactory.createIntervallerFrom(this.type, this.properties);
    this.interval.setStart(start).setCurrent(start).setEnd(end).setStepLength(stepLength).setUnit(unit);
    while (!this.interval.hasReachedEnd()) {
      rows.add(this.interval.getCurrent());
      this.interval.increase();
    }




    return rows;
  }




}
