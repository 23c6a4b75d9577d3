package com.zenretor.workflow.impl.template;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The hints of one text template, handed to the data types that turn values into text.
 */
public class Hints {

  protected Set<Hint> hints;

  public Hints(Hint... hints) {
    this.hints = hints != null && hints.length > 0 ? EnumSet.of(hints[0], hints) : Collections.emptySet();
  }

  public boolean contains(Hint hint) {
    return hints.contains(hint);
  }

  @Override
  public String toString() {
    return hints.toString();
  }
}
