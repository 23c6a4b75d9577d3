/*
 * A plain mutable holder for number-type settings: unit labels stored as strings, optional lower
 * and upper bounds, and a unit kind. Every field starts null. DmnItemDefinition reads min and max
 * to build its default allowed-values interval, where null means the range is open on that side.
 */
package com.zenvolor.dmn.itemdefinitions;

public class DmnNumberItemDefinition {
  private String           weight;
  private String           length;
  private String           temperature;
  private String           currency;
  /**
   * The bounds are boxed, so null can mean no bound while 0 remains a real bound.
   */
  private Double           min;
  private Double           max;
  private DmnNumberUnit    unit;

  public Double getMin() {
    return this.min;
  }

  public Double getMax() {
    return this.max;
  }

  public String getWeight() {
    return this.weight;
  }

  public String getLength() {
    return this.length;
  }

  public String getTemperature() {
    return this.temperature;
  }

  public String getCurrency() {
    return this.currency;
  }

  public void setWeight(String weight) {
    this.weight = weight;
  }

  public void setLength(String length) {
    this.length = length;
  }

  public void setTemperature(String temperature) {
    this.temperature = temperature;
  }

  public void setCurrency(String currency) {
    this.currency = currency;
  }

  public void setMin(Double min) {
    this.min = min;
  }

  public void setMax(Double max) {
    this.max = max;
  }

  public void setUnit(DmnNumberUnit unit) {
    this.unit = unit;
  }

  public DmnNumberUnit getUnit() {
    return this.unit;
  }
}
