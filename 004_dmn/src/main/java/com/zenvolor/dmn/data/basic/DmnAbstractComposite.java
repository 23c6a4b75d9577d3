package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnComposite;
import com.zenvolor.dmn.data.DmnObject;

import java.util.Map;
import java.util.StringJoiner;

/**
 * A composite that can list its slot values.
 */
public abstract class DmnAbstractComposite extends DmnAbstractObject implements DmnComposite {

  /**
   * The slot values by slot name.
   */
  protected abstract Map<String, DmnObject> getAllSlotValues();

  /**
   * Renders as "{name: value, ...}".
   */
  @Override
  public DmnString asDmnString() {
    StringJoiner joiner = new StringJoiner(", ", "{", "}");
    for (Map.Entry<String, DmnObject> slot : getAllSlotValues().entrySet()) {
      joiner.add(slot.getKey() + ": " + slot.getValue().asDmnString().getValue());
    }
    return new DmnString(joiner.toString());
  }
}
