package com.zenvolor.dmn.results;

import com.zenvolor.dmn.functions.Function;

import java.util.List;

/**
 * An overlap of a decision table: the rows (0-based rule indices) that all match the inputs
 * described by one condition per input clause.
 */
public class DmnMultipleHitsResult {

  private final List<Integer> rows;
  private final List<Function<?>> inputEntries;

  public DmnMultipleHitsResult(List<Integer> rows, List<Function<?>> inputEntries) {
    this.rows = rows;
    this.inputEntries = inputEntries;
  }

  public List<Integer> getRows() {
    return rows;
  }

  public List<Function<?>> getInputEntries() {
    return inputEntries;
  }
}
