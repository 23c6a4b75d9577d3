/*
 * Holds the mutable position of a stepping series (start, current, end, step length and unit),
 * with every field typed as Object so one base serves both dates and numbers. Subclasses supply
 * increase and hasReachedEnd and cast the fields to their own types. The fluent setters let a
 * caller configure an instance in one chained statement before iterating.
 */
package com.zenretor.product.report.dataRowCreator.intervals;

import com.zenretor.product.report.ReportImpl;

public abstract class Interval {

  /**
   * Because these are plain Objects, a value of the wrong type is accepted here and only fails
   * later, when a subclass casts it.
   */
  protected Object current;
  protected Object stepLength;
  protected Object start;
  protected Object end;
  protected Object unit;




  protected ReportImpl properties;

  public Interval(ReportImpl properties) {
    this.properties = properties;
  }

  public abstract void increase();

  public abstract boolean hasReachedEnd();

  public Object getStepLength() {
    return stepLength;
  }

  /**
   * Each setter returns this, which is what allows DataRowCreator to chain the whole setup in a
   * single statement.
   */
  public Interval setStepLength(Object stepLength) {
    this.stepLength = stepLength;
    return this;
  }

  public Object getUnit() {
    return unit;
  }

  public Interval setUnit(Object unit) {
    this.unit = unit;
    return this;
  }

  public Object getCurrent() {
    return current;
  }

  public Interval setCurrent(Object current) {
    this.current = current;
    return this;
  }

  public Object getStart() {
    return start;
  }

  public Interval setStart(Object start) {
    this.start = start;
    return this;
  }

  public Object getEnd() {
    return end;
  }

  public Interval setEnd(Object end) {
    this.end = end;
    return this;
  }

}
