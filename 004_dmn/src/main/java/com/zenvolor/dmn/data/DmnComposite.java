package com.zenvolor.dmn.data;

/**
 * A value made of named slots.
 */
public interface DmnComposite extends DmnObject {

  /**
   * The value of the slot; a slot the type knows but the value lacks gives a {@link DmnNull}.
   */
  DmnObject resolveFully(String id);

  /**
   * The value of the slot; a slot the value lacks gives a wildcard of the slot's type.
   */
  DmnObject resolvePartially(String id);
}
