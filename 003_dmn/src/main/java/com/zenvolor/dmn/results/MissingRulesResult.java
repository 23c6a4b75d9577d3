package com.zenvolor.dmn.results;

import com.zenvolor.dmn.functions.Function;

import java.util.List;

/**
 * A gap of a decision table: one condition per input clause that together describe inputs no rule
 * matches.
 */
public class MissingRulesResult {

  private final List<Function<?>> inputEntries;

  public MissingRulesResult(List<Function<?>> inputEntries) {
    this.inputEntries = inputEntries;
  }

  public List<Function<?>> getInputEntries() {
    return inputEntries;
  }
}
