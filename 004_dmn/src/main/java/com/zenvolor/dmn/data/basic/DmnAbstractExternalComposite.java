package com.zenvolor.dmn.data.basic;

import com.zenvolor.dmn.data.DmnNull;
import com.zenvolor.dmn.data.DmnObject;
import com.zenvolor.dmn.data.type.DmnCompositeType;
import com.zenvolor.dmn.run.CannotResolvePathException;
import com.zenvolor.dmn.run.IdAndName;

import java.util.StringJoiner;

/**
 * A composite whose slots are read on demand from a host object, through
 * {@link #resolveOrNull(String)}. Which slots exist is known from the type only.
 */
public abstract class DmnAbstractExternalComposite extends DmnAbstractComposite {

  public DmnAbstractExternalComposite(DmnCompositeType type) {
    setDmnType(type);
  }

  /**
   * The value of the slot with the id or name, or null if the host has none.
   */
  protected abstract DmnObject resolveOrNull(String idOrName);

  @Override
  public DmnObject resolveFully(String id) {
    DmnObject result = resolveOrNull(id);
    if (result != null) {
      return result;
    }
    if (getDmnType().canResolve(id)) {
      return new DmnNull(new IdAndName(id));
    }
    throw new CannotResolvePathException("this composite does not contain a slot with id: " + id);
  }

  @Override
  public DmnObject resolvePartially(String id) {
    DmnObject result = resolveOrNull(id);
    if (result != null) {
      return result;
    }
    // A slot the host does not give stands for any value of the slot's type.
    return getDmnType().resolve(id).createWildcardObject();
  }

  @Override
  public DmnCompositeType getDmnType() {
    return (DmnCompositeType) super.getDmnType();
  }

  /**
   * Renders the slots the type names, as "{id: value, ...}", reading each from the host.
   */
  @Override
  public DmnString asDmnString() {
    StringJoiner joiner = new StringJoiner(", ", "{", "}");
    for (String slotKey : getDmnType().slotKeys()) {
      DmnObject value = resolveOrNull(slotKey);
      joiner.add(slotKey + ": " + (value == null ? null : value.asDmnString().getValue()));
    }
    return new DmnString(joiner.toString());
  }
}
